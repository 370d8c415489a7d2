/*
 * Wraps AlertDialog for alert, confirm, text input and list choice, each reporting through its own
 * listener interface. It also chains a date picker and a time picker, and builds bare Dialogs from
 * a layout. Empty or null button texts fall back to 确定 or 取消 through orDefault. The show-style
 * methods display at once, while the create methods only build the Dialog and leave showing it to
 * the caller.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Standard dialogs on the platform AlertDialog, and plain dialogs holding a given layout.
 */
public class DialogUtil {

    // datepicker field bits: 3 is year and month, 7 a date, 24 a time, 31 date and time.
    private static final int YEAR = 1, MONTH = 2, DAY = 4, HOUR = 8, MINUTE = 16;

    public interface OnAlertListener {
        void onDismiss();
    }

    public interface OnConfirmListener {
        /**
         * ok is true for the right button, false for the left one or a cancel.
         */
        void onConfirm(boolean ok);
    }

    public interface OnInputListener {
        void onInput(String text);
    }

    public interface OnListSelectListener {
        void onSelect(int position, String value);
    }

    public interface OnDateSelectedListener {
        /**
         * formattedDate is timestamp passed through TimeUtil.format with the caller's pattern.
         */
        void onSelected(String formattedDate, long timestamp);
    }

    public static void alert(Activity activity, String msg, OnAlertListener listener) {
        alert(activity, msg, null, listener);
    }

    /**
     * The listener, which may be null, runs however the alert is closed.
     */
    public static void alert(Activity activity, String msg, String buttonText, final OnAlertListener listener) {
        // The button has no click listener of its own, so pressing it just dismisses. The dismiss
        // listener turns that into onDismiss, as it does for back or a touch outside.
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(orDefault(buttonText, "确定"), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (listener != null) listener.onDismiss();
                    }
                })
                .show();
    }

    public static void confirm(Activity activity, String msg, OnConfirmListener listener) {
        confirm(activity, msg, null, null, listener);
    }

    /**
     * Every way out calls onConfirm exactly once: each button reports directly, and back or a
     * touch outside goes through the cancel listener. Because all three paths call it
     * unconditionally, listener must not be null.
     */
    public static void confirm(Activity activity, String msg, String leftButton, String rightButton, final OnConfirmListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setNegativeButton(orDefault(leftButton, "取消"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(false);
                    }
                })
                .setPositiveButton(orDefault(rightButton, "确定"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onConfirm(false);
                    }
                })
                .show();
    }

    public static void input(Activity activity, String title, String defaultValue, OnInputListener listener) {
        input(activity, title, defaultValue, null, null, listener);
    }

    /**
     * inputType "number" or "password" sets the keyboard, anything else is plain text. The
     * listener gets the text only when the button is pressed.
     */
    public static void input(Activity activity, String msg, String value, String inputType, String buttonText, final OnInputListener listener) {
        final EditText edit = new EditText(activity);
        edit.setSingleLine(true);
        if ("number".equals(inputType)) {
            // The decimal flag allows a point, for example 12.5, but the value still comes back as
            // a string.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if ("password".equals(inputType)) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (value != null) {
            edit.setText(value);
            // Puts the cursor after the initial text, so typing continues from its end.
            edit.setSelection(value.length());
        }
        int padding = PixUtil.dip2px(activity, 20);
        FrameLayout frame = new FrameLayout(activity);
        // 20dp on the sides and half that on top keep the field off the dialog edges.
        frame.setPadding(padding, padding / 2, padding, 0);
        frame.addView(edit);
        new AlertDialog.Builder(activity)
                .setTitle(msg)
                .setView(frame)
                .setNegativeButton("取消", null)
                .setPositiveButton(orDefault(buttonText, "确定"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed on as typed, possibly empty; callers such as the
                        // nickname dialog check for that themselves.
                        listener.onInput(edit.getText().toString());
                    }
                })
                .show();
    }

    public static void list(Activity activity, String title, final String[] items, final OnListSelectListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes items, so the value passed on is always the tapped entry.
                        // AlertDialog closes the list after the tap.
                        listener.onSelect(which, items[which]);
                    }
                })
                .show();
    }

    /**
     * Date picker, then time picker, as the field bits ask. initialMillis 0 starts at now. A pure
     * date is taken at 00:00; seconds are always 0.
     */
    public static void datepicker(final Activity activity, final int fields, final String format, long initialMillis, final OnDateSelectedListener listener) {
        final Calendar c = Calendar.getInstance();
        // 0 or a negative value keeps the current time as the start.
        if (initialMillis > 0) c.setTimeInMillis(initialMillis);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // For a date-only pick the time is zeroed now, so the result is midnight of the chosen
        // day.
        if ((fields & (HOUR | MINUTE)) == 0) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
        }
        // pickTime runs either after the date is set or straight away when no date bits are given.
        // With no time bits it reports immediately instead of opening a picker.
        final Runnable pickTime = new Runnable() {
            @Override
            public void run() {
                if ((fields & (HOUR | MINUTE)) == 0) {
                    listener.onSelected(TimeUtil.format(c.getTimeInMillis(), format), c.getTimeInMillis());
                    return;
                }
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        c.set(Calendar.MINUTE, minute);
                        listener.onSelected(TimeUtil.format(c.getTimeInMillis(), format), c.getTimeInMillis());
                    }
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
            }
        };
        // With no date bits the date picker is skipped. For example, fields 24 opens only the time
        // picker, on the date of now or of initialMillis.
        if ((fields & (YEAR | MONTH | DAY)) == 0) {
            pickTime.run();
            return;
        }
        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Year and month are always taken, and without the DAY bit the day becomes 1. For
                // example, fields 3 with March picked gives March 1 at 00:00.
                c.set(year, month, (fields & DAY) != 0 ? dayOfMonth : 1);
                pickTime.run();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Full-width dialog at the bottom; height in px or a LayoutParams constant. Not shown yet.
     */
    public static Dialog createBottomDialog(Activity activity, int layoutRes, int height) {
        // For example, passing WRAP_CONTENT as height gives a white sheet at the bottom sized to
        // its content.
        return createEdgeDialog(activity, layoutRes, height, Gravity.BOTTOM);
    }

    /**
     * Full-width dialog dropping from the top; height in px or a LayoutParams constant.
     */
    public static Dialog createTopDialog(Activity activity, int layoutRes, int height) {
        return createEdgeDialog(activity, layoutRes, height, Gravity.TOP);
    }

    public static Dialog createCenterDialog(Activity activity, int layoutRes) {
        // setContentView inflates the layout immediately, so the caller can look up and fill its
        // views before show.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        dialog.setContentView(layoutRes);
        return dialog;
    }

    public static Dialog createCenterDialog(Activity activity, int layoutRes, int width, int height) {
        Dialog dialog = createCenterDialog(activity, layoutRes);
        // Width and height are in px or a ViewGroup.LayoutParams constant and apply to the whole
        // window.
        dialog.getWindow().setLayout(width, height);
        return dialog;
    }

    private static Dialog createEdgeDialog(Activity activity, int layoutRes, int height, int gravity) {
        Dialog dialog = createCenterDialog(activity, layoutRes);
        Window window = dialog.getWindow();
        // A solid white background replaces the theme's dialog frame, and zero decor padding lets
        // the content reach the screen edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(gravity);
        // MATCH_PARENT width together with the gravity is what makes the dialog a full-width sheet
        // at the top or bottom edge.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        return dialog;
    }

    private static String orDefault(String text, String def) {
        // def is used whenever StringUtil.isEmpty holds for text, for example for a null button
        // text.
        return StringUtil.isEmpty(text) ? def : text;
    }
}
