// Stand-in for the bigkoo Android-PickerView library (not available): called when the picker closes.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object o);
}
