package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

class c extends b.b_2 {
    File a;
    final b h;
    final int b_3;
    final Date c_3;
    final Date d;
    final String e;
    final String f;
    final boolean g;

    /**
     * Inner subclass of an inner class of b, so the enclosing b instance must be bound explicitly
     * before anything else runs.
     */
    c(b owner, int maxDays, Date startDate, Date endDate, String userId, String deviceId, boolean isReg) {
        owner.super();
        h = owner;
        b_3 = maxDays;
        c_3 = startDate;
        d = endDate;
        e = userId;
        f = deviceId;
        g = isReg;
    }

    // Packs the logs of the given period into the ".logcache" folder of the external files dir
    @Override
    public void b() {
        if (com.xiaomi.channel.commonutils.file.c.d()) {
            try {
                // Null external files dir would make the path start with "null"; the
                // NullPointerException catch below swallows failures from this block, leaving a
                // unset.
                File dir = new File(h.b_3.getExternalFilesDir(null) + "/.logcache");
                dir.mkdirs();
                if (dir.isDirectory()) {
                    a_2 logPacker = new a_2();
                    logPacker.a(b_3);
                    a = logPacker.a(h.b_3, c_3, d, dir);
                }
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void c() {
        // a stays null when packing was skipped or failed, so nothing is queued in that case.
        if (a != null && a.exists()) {
            h.a.add(h.new c(e, f, a, g));
        }
        b.access$2400(h, 0L);
    }
}
