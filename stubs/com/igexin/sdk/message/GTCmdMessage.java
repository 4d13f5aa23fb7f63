// Stand-in for the Getui push SDK (not available): the result of a push command (the stand-in sends none).
package com.igexin.sdk.message;

import java.io.Serializable;

/**
 * Holds no fields; the SDK's GTCmdMessage carries an action code along with app and client ids.
 */
public class GTCmdMessage implements Serializable {
    private static final long serialVersionUID = 1L;
}
