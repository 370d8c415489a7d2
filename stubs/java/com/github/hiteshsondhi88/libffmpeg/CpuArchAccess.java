// Public access to FFmpegAndroid 0.3.2's package-private CPU check (CpuArchHelper.getCpuArch and
// its enum CpuArch), for VideoChooserActivity, which imports CpuArchAccess.CpuArchHelper.
package com.github.hiteshsondhi88.libffmpeg;

public class CpuArchAccess {

    public enum CpuArch {
        x86, ARMv7, NONE
    }

    public static class CpuArchHelper {

        public static CpuArch getCpuArch() {
            return CpuArch.valueOf(com.github.hiteshsondhi88.libffmpeg.CpuArchHelper.getCpuArch().name());
        }
    }
}
