// Part of the stand-in for obratra-server: project weather, its monthly history and the curing degree-day calculator.
package com.obratra.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Random;

/**
 * No weather service can be had: a day's weather in a city is the "weather" document the server was
 * given for it {city, date (int yyyyMMdd), maxAir, minAir, weather}, else one derived from the city
 * and the date alone (a seasonal curve with a little day-to-day noise), so it is the same on every call.
 */
public class WeatherApi implements StandInServer.Module {

    private static final DateTimeFormatter Day = DateTimeFormatter.BASIC_ISO_DATE;
    private static final String[] Skies = {"晴", "多云", "阴", "小雨"};
    /** The maturity a curing reaches, in °·day. */
    private static final double Target = 600;

    @Override
    public void register(StandInServer s) {
        s.route("/user/projectWeather/list/v1", c -> {
            JSONArray list = new JSONArray();
            for (JSONObject m : Orgs.memberships(c.store, "project", c.uid())) {
                JSONObject project = c.store.get("project", m.getLongValue("orgId"));
                JSONObject item = new JSONObject();
                item.put("projectId", project.getLongValue("projectId"));
                item.put("name", project.getString("name"));
                item.put("city", project.getString("city"));
                list.add(item);
            }
            return Call.wrap("list", list);
        });

        s.route("/project/weather/info/v1", c -> {
            JSONObject project = c.store.get("project", c.id("projectId"));
            if (project == null) {
                return null;
            }
            Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            JSONObject today = day(c.store, project.getString("city"), LocalDate.now());
            today.put("date", today.getIntValue("date"));
            today.put("name", project.getString("name"));
            return Call.wrap("object", today);
        });

        // The days of the month up to today.
        s.route("/project/weather/history/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            JSONArray days = new JSONArray();
            LocalDate first = LocalDate.of(c.json.getIntValue("year"), c.json.getIntValue("month"), 1);
            for (LocalDate d = first; d.getMonth() == first.getMonth() && !d.isAfter(LocalDate.now()); d = d.plusDays(1)) {
                days.add(day(c.store, project.getString("city"), d));
            }
            return Call.wrap("weatherArray", days);
        });

        // Both dates: the °·day from start to end. Only endDate: the start at which the days up to it
        // reach 600. Only startDate: the end at which they reach it, else the count up to today.
        s.route("/project/weather/count/v1", c -> {
            JSONObject project = Orgs.org(c, "project");
            Orgs.requireMember(c, "project", project.getLongValue("projectId"));
            String city = project.getString("city");
            LocalDate start = date(c.json.getString("startDate"));
            LocalDate end = date(c.json.getString("endDate"));
            LocalDate today = LocalDate.now();
            if (start == null && end == null) {
                throw Fail.business("请选择日期");
            } else if (start != null && start.isAfter(today) || end != null && end.isAfter(today)) {
                throw Fail.business("时间不能大于今天");
            } else if (start != null && end != null && start.isAfter(end)) {
                throw Fail.business("开始日期不能大于结束日期");
            }
            double count = 0;
            LocalDate d = start != null ? start : end;
            LocalDate stop = end != null && start != null ? end : start != null ? today : end.minusYears(3);
            int step = start != null ? 1 : -1;
            while (true) {
                count += Math.max(0, day(c.store, city, d).getDoubleValue("air"));
                if (d.equals(stop) || (start == null || end == null) && count >= Target) {
                    break;
                }
                d = d.plusDays(step);
            }
            if (start == null && count < Target) {
                throw Fail.business("未达到600°天");
            }
            JSONObject data = new JSONObject();
            data.put("airCount", Math.round(count * 10) / 10.0);
            data.put("startDate", (start != null ? start : d).toString());
            data.put("endDate", end != null || count >= Target ? (end != null ? end : d).toString() : null);
            return data;
        });
    }

    private static LocalDate date(String text) {
        try {
            return text == null || text.isEmpty() ? null : LocalDate.parse(text);
        } catch (DateTimeParseException e) {
            throw Fail.invalid();
        }
    }

    /** The weather of one day {date "yyyyMMdd", city, weather, maxAir, minAir, air (the mean)}. */
    static JSONObject day(Store store, String city, LocalDate date) {
        String where = city == null ? "" : city;
        int key = Integer.parseInt(date.format(Day));
        JSONObject given = store.first("weather", w -> where.equals(w.getString("city")) && w.getIntValue("date") == key);
        JSONObject day = new JSONObject();
        if (given != null) {
            day.putAll(given);
        } else {
            Random random = new Random(where.hashCode() * 31L + date.toEpochDay());
            long mean = Math.round(15 - 12 * Math.cos(2 * Math.PI * (date.getDayOfYear() - 20) / 365.25)) + random.nextInt(5) - 2;
            day.put("maxAir", mean + 4 + random.nextInt(3));
            day.put("minAir", mean - 4 - random.nextInt(3));
            day.put("weather", Skies[random.nextInt(Skies.length)]);
        }
        day.put("date", date.format(Day));
        day.put("city", city);
        day.put("air", (day.getDoubleValue("maxAir") + day.getDoubleValue("minAir")) / 2);
        return day;
    }
}
