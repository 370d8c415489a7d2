// Stand-in for the Xiaomi push SDK's MiPushCommandMessage (vendor push is not rebuilt): a command
// result with no command, no arguments and a failed result code.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {

    public String getCommand() {
        return null;
    }

    public List<String> getCommandArguments() {
        return null;
    }

    public long getResultCode() {
        return -1L;
    }
}
