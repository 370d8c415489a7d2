package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

class c extends b.b_2 {
    File packedFile;
    final b owner;
    final int maxDays;
    final Date startDate;
    final Date endDate;
    final String userId;
    final String deviceId;
    final boolean isReg;

    /**
     * Inner subclass of an inner class of b, so the enclosing b instance must be bound explicitly
     * before anything else runs.
     */
    c(b owner, int maxDays, Date startDate, Date endDate, String userId, String deviceId, boolean isReg) {
        owner.super();
        this.owner = owner;
        this.maxDays = maxDays;
        this.startDate = startDate;
        this.endDate = endDate;
        this.userId = userId;
        this.deviceId = deviceId;
        this.isReg = isReg;
    }

    // Packs the logs of the given period into the ".logcache" folder of the external files dir
    @Override
    public void b() {
        if (com.xiaomi.channel.commonutils.file.c.d()) {
            try {
                // Null external files dir would make the path start with "null"; the
                // NullPointerException catch below swallows failures from this block, leaving
                // packedFile unset.
                File dir = new File(owner.b_3.getExternalFilesDir(null) + "/.logcache");
                dir.mkdirs();
                if (dir.isDirectory()) {
                    a_2 logPacker = new a_2();
                    logPacker.a(maxDays);
                    packedFile = logPacker.a(owner.b_3, startDate, endDate, dir);
                }
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void c() {
        // packedFile stays null when packing was skipped or failed, so nothing is queued in that case.
        if (packedFile != null && packedFile.exists()) {
            owner.a.add(owner.new c(userId, deviceId, packedFile, isReg));
        }
        b.access$2400(owner, 0L);
    }
}
