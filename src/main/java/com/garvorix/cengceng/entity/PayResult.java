/*
 * Parses the payment SDK's result string once, in the constructor, into three fields that the
 * getters then read. A null input leaves all three fields null. toString rebuilds the same
 * key={value} form, with memo placed before result.
 */
package com.garvorix.cengceng.entity;

/**
 * The string Alipay's PayTask.pay returns, "resultStatus={9000};result={...};memo={...}", split into
 * its parts (a value may itself hold braces or semicolons). resultStatus 9000 = paid, 8000 = being
 * processed, 6001 = cancelled.
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = valueOf(rawResult, "resultStatus");
        result = valueOf(rawResult, "result");
        memo = valueOf(rawResult, "memo");
    }

    /** The text inside the braces after key={, up to its matching brace; null if the key is absent. */
    private static String valueOf(String raw, String key) {
        int from = 0;
        while (true) {
            // Searching from 'from' lets a rejected match be skipped without restarting the search
            // from the beginning.
            int at = raw.indexOf(key + "={", from);
            if (at < 0) {
                return null;
            }
            // Only a key at the start or right after a ';' counts (not e.g. "sub_result={").
            if (at == 0 || raw.charAt(at - 1) == ';') {
                // Skips the key and the two characters '={': for the key "memo" found at index 10,
                // the value starts at 16.
                int start = at + key.length() + 2;
                // Counts nested braces: for result={a{b}c}, the inner pair raises depth to 2 and
                // lowers it back to 1, so the value returned is a{b}c.
                int depth = 1;
                for (int i = start; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        return raw.substring(start, i);
                    }
                }
                // With no closing brace, the rest of the string is taken as the value instead of
                // failing.
                return raw.substring(start);
            }
            // Moves one character past the rejected match so the next indexOf finds a later
            // occurrence.
            from = at + 1;
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
