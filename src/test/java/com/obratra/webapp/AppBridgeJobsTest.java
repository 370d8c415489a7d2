/*
 * Drives the app's JS bridge from a loaded web page and checks two things: that bridge calls start
 * the right native screens with the right extras, and that the material-label print flow downloads
 * the label image from the server and sends it to a paired Bluetooth printer. WebappJobsTest's
 * helpers open the page and play its script through page(). AppDriver supplies the server, the
 * next started activity and polling. The label must be stored on the server with label() before
 * the page asks to print it. bluetooth() must set the adapter's paired devices, enabled state and
 * permission before the device list is shown.
 */
package com.obratra.webapp;

import static com.obratra.webapp.WebappJobsTest.data;
import static com.obratra.webapp.WebappJobsTest.openNews;
import static com.obratra.webapp.WebappJobsTest.openPc;
import static com.obratra.webapp.WebappJobsTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gallevia.activity.DeviceListActivity;
import com.gallevia.activity.QR285Activity;
import com.obratra.AppDriver;
import com.obratra.R;
import com.obratra.active.ActiveShowActivity;
import com.obratra.active.ActiveShowCreateActivity;
import com.obratra.app.comp.ImageChooserActivity;
import com.obratra.app.comp.ImageViewActivity;
import com.obratra.app.comp.LocationActivity;
import com.obratra.app.comp.VideoPlayerActivity;
import com.obratra.company.CompanyCreateActivity;
import com.obratra.project.ProjectCreateActivity;
import com.obratra.project.ledger.LedgerListActivity;
import com.obratra.project.sign.SignCreateActivity;
import com.webapp.activity.WebappActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import javax.imageio.ImageIO;

import cn.hugo.android.scanner.CaptureActivity;

/**
 * The app's JS bridge and the material label printer, reached from a web page
 * that the stand-in server serves. The test plays the page's script and the paired printer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBridgeJobsTest {

    /**
     * Covers user info, the screens the bridge opens, and the share chooser, all from one page
     * opened for a fresh user.
     */
    @Test
    public void pageGetsTheUserAndOpensTheAppsScreens() throws Exception {
        // openPc signs in a new user under this nickname, so getUserInfo must report the same name
        // back.
        WebappActivity web = openPc("桥接用户");
        WebView view = web.findViewById(R.id.webview);

        // The bridge fills ${data} in the callback template with the user JSON, and data() cuts it
        // out from between the quotes and decodes it.
        JSONObject user = data(page(view, "getUserInfo", new JSONObject(), "cb('${data}')"));
        assertEquals("桥接用户", user.getString("userName"));
        // The sid handed to the page maps on the server to the same user id the bridge reports,
        // which ties the page's user to the signed-in session.
        assertEquals(AppDriver.server().uidOf(user.getString("sid")), user.getLongValue("userId"));
        assertEquals(11, user.getString("mobile").length());

        page(view, "openProjectAccount", new JSONObject().fluentPut("projectId", 5), null);
        // The page sent projectId as the int 5, but the ledger screen reads it as a long extra.
        LedgerListActivity ledger = AppDriver.next(web);
        assertEquals(5, ledger.getIntent().getLongExtra("projectId", 0));
        // The project and its sign-in rule are made directly through the server API with the page
        // user's session, so the sign screen has a rule to show.
        String sid = com.obratra.app.util.UserService.getSid(web);
        long projectId = AppDriver.api(sid, "/project/add/v1", new JSONObject().fluentPut("name", "桥接项目")
                .fluentPut("companyName", "桥接公司").fluentPut("companyType", "总包")).getJSONObject("object").getLongValue("projectId");
        AppDriver.api(sid, "/project/signin/add/v1", new JSONObject().fluentPut("projectId", projectId).fluentPut("name", "早班")
                .fluentPut("userArray", new JSONArray().fluentAdd("u:" + user.getLongValue("userId")))
                .fluentPut("timeArray", new JSONArray().fluentAdd("08:00").fluentAdd("17:00")).fluentPut("weekdayArray", new JSONArray().fluentAdd("1")));
        page(view, "updateSign", new JSONObject().fluentPut("projectId", projectId), null);
        SignCreateActivity sign = AppDriver.next(web);
        // The rule name appears only after the sign screen has loaded its data, so the test polls
        // instead of asserting at once.
        AppDriver.waitFor(() -> AppDriver.texts(sign).contains("早班"));
        // imageArray goes over as a JSON string, not an array; startIndex is zero-based, so index
        // 1 of three images shows as "2/3".
        page(view, "openGallery", new JSONObject().fluentPut("imageArray", JSONArray.toJSONString(new String[]{"a.png", "b.png", "c.png"}))
                .fluentPut("startIndex", 1), null);
        assertTrue(AppDriver.texts(AppDriver.<ImageViewActivity>next(web)).contains("2/3"));
        page(view, "openVideo", new JSONObject().fluentPut("videoThumbnail", "v.png").fluentPut("videoUrl", "http://x/v.mp4"), null);
        assertEquals("http://x/v.mp4", AppDriver.<VideoPlayerActivity>next(web).getIntent().getStringExtra("videoUrl"));
        // openWebpage starts no WebappActivity; the next started intent carries the URL as its
        // data.
        page(view, "openWebpage", new JSONObject().fluentPut("url", "http://www.product.example/a"), null);
        assertEquals("http://www.product.example/a", shadowOf(web).getNextStartedActivity().getDataString());

        // Each pair names a bridge method, called with empty params, and the class of the activity
        // it must start.
        String[][] screens = {{"createProject", ProjectCreateActivity.class.getName()}, {"createCompany", CompanyCreateActivity.class.getName()},
                {"openProjectShow", ActiveShowActivity.class.getName()}, {"createProjectShow", ActiveShowCreateActivity.class.getName()},
                {"getCurrLocation", LocationActivity.class.getName()}, {"scanQRCode", CaptureActivity.class.getName()},
                {"selectImageToOss", ImageChooserActivity.class.getName()}};
        for (String[] screen : screens) {
            // Each method is called and checked before the next one, so the activity checked is
            // the one that call started.
            page(view, screen[0], new JSONObject(), null);
            assertEquals(screen[1], AppDriver.next(web).getClass().getName());
        }

        // without a channel the user picks where to share
        page(view, "share", new JSONObject().fluentPut("title", "项目").fluentPut("url", "http://www.product.example"), null);
        // The share chooser offers five targets; checking the first label pins their order.
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, share.getListView().getCount());
        assertEquals("微信好友", share.getListView().getItemAtPosition(0));
    }

    @Test
    public void materialLabelFromTheServerGoesToThePairedPrinter() throws Exception {
        // The label is on the server before the page asks, so the download the print screen makes
        // can find it.
        String labelUrl = label("label/m8.png");
        WebappActivity web = openPc("物料员");
        // Two devices are paired and only one has a name starting with QR285, so the list holds a
        // printer and a device that is not one.
        BluetoothDevice labels = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(labels).setName("QR285-A");
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(phone).setName("手机");
        bluetooth(labels, phone);

        page(web.findViewById(R.id.webview), "printMaterialQRCode", new JSONObject().fluentPut("imageUrl", labelUrl)
                .fluentPut("imagePreviewUrl", labelUrl), null);
        // The print screen opens the device list by itself, so the second next() is taken from qr,
        // not from web.
        QR285Activity qr = AppDriver.next(web);
        DeviceListActivity devices = AppDriver.next(qr);
        ListView list = devices.findViewById(R.id.devices);
        assertEquals(2, list.getCount());
        // The test does not rely on the list order: index 0 is used if the first entry starts with
        // QR285, otherwise 1.
        int printer = String.valueOf(list.getItemAtPosition(0)).startsWith("QR285") ? 0 : 1;
        list.performItemClick(null, printer, printer);
        // returnResult hands the picked device back to QR285Activity as its activity result, and
        // the connection follows from that.
        AppDriver.returnResult(devices);
        // The second line of the screen's text reports the connected printer by name.
        assertEquals("已连接QR285-A", AppDriver.texts(qr).split("\n")[1]);

        qr.findViewById(R.id.button_print).performClick();
        // Download and send finish after the click returns, so the test polls for the success
        // toast.
        AppDriver.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        // The label is saved under the files directory in app/img, and the first file there must
        // match the server's bytes exactly.
        File downloaded = new File(qr.getFilesDir(), "app/img").listFiles()[0];
        assertArrayEquals(AppDriver.server().file("label/m8.png"), Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void printingWithoutAPrinterFails() throws Exception {
        // A separate key keeps this label apart from the one the other print test stores.
        String labelUrl = label("label/m9.png");
        WebappActivity web = openNews();
        // With no arguments, the adapter is on and nothing is paired.
        bluetooth();

        page(web.findViewById(R.id.webview), "printMaterialQRCode", new JSONObject().fluentPut("imageUrl", labelUrl), null);
        QR285Activity qr = AppDriver.next(web);
        DeviceListActivity devices = AppDriver.next(qr);
        // With no paired devices, the device list shows its empty view instead of entries.
        assertEquals(View.VISIBLE, devices.findViewById(R.id.empty).getVisibility());
        // Backing out returns no device, so the print screen has no printer when the button is
        // pressed.
        devices.onBackPressed();
        AppDriver.returnResult(devices);

        qr.findViewById(R.id.button_print).performClick();
        AppDriver.waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed send, the print button is still enabled.
        assertTrue(qr.findViewById(R.id.button_print).isEnabled());
    }

    /** A label image, as the material's page has the server keep one under the key; answers its URL. */
    static String label(String key) throws Exception {
        // TYPE_INT_RGB starts all black; one white pixel at (10, 10) is set before the 50x70 image
        // is written as PNG bytes and stored under the key.
        BufferedImage image = new BufferedImage(50, 70, BufferedImage.TYPE_INT_RGB);
        image.setRGB(10, 10, 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        AppDriver.server().putFile(key, out.toByteArray());
        return AppDriver.url(key);
    }

    /** Bluetooth on, with the devices paired. */
    static void bluetooth(BluetoothDevice... paired) {
        // Set.of throws on duplicate or null devices, so each paired device must be distinct; the
        // connect permission is granted to the application before any device list is read.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(paired));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
    }
}
