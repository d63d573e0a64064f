/*
 * Sends a purchase activation request over HTTP and turns the server's reply into a message for
 * the player. Callers build a form body with clearParams() and addParam(), then startAsync() runs
 * run() on a new thread against the single shared instance. run() posts the body, reads the reply
 * and picks out the status code. It then sets activated, done and noCharge, stores the message for
 * getMessage(), and switches PromoCanvas to scene 120.
 */
package app.display;

import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.game.PromoCanvas;

public final class OrderClient
        implements Runnable {
    /**
     * Single instance that every static method works on; its run() is synchronized, so overlapping
     * requests run one after another.
     */
    private static final OrderClient order = new OrderClient();
    private int responseCode;
    private String result;
    /**
     * Form-encoded request body; it is null until clearParams() is called, so clearParams() must
     * come before the first addParam().
     */
    private String requestParams;
    /**
     * Set true only when the last reply's status is 1300 or 1301.
     */
    public static boolean activated = false;
    public static boolean done;
    private String rawResponse;
    public boolean noCharge;

    public final void start() {
        new Thread(this).start();
    }

    public static void startAsync() {
        order.start();
    }

    private static int parseCode(String text) {
        return Integer.valueOf(text).intValue();
    }

    public final String getResult() {
        return this.result;
    }

    public static String getMessage() {
        return order.getResult();
    }

    /**
     * Appends key=value, with & before every pair but the first, so a=1 then b=2 gives a=1&b=2.
     * Both are used as given, so callers pass them already form-encoded.
     */
    public static void addParam(String key, String value) {
        if (!order.requestParams.equals("")) {
            order.requestParams = new StringBuffer().append(order.requestParams).append("&").toString();
        }
        order.requestParams = new StringBuffer().append(order.requestParams).append(key).append("=").append(value).toString();
    }

    public static void clearParams() {
        order.requestParams = "";
    }

    public final synchronized void run() {
        this.result = "";
        HttpConnection connection = null;
        DataOutputStream stream = null;
        InputStream buffer = null;
        try {
            // The system property billing.url overrides the built-in endpoint.
            String httpUrl = System.getProperty("billing.url") != null ? System.getProperty("billing.url") : "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
            connection = (HttpConnection) Connector.open(httpUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Online-Host", "gmp.i139.cn");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Content-Length is the body's byte length in the platform's default encoding.
            byte[] body = this.requestParams.toString().getBytes();
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            (stream = connection.openDataOutputStream()).write(body);

            stream.close();
            this.responseCode = connection.getResponseCode();

            if (this.responseCode == 200) {
                buffer = connection.openInputStream();
                // With an unknown length (-1) or an empty body, result stays empty.
                int len = (int) connection.getLength();
                if (len > 0) {
                    byte[] bytes = new byte[len];
                    buffer.read(bytes);
                    this.result = new String(bytes);
                }
            } else {
                // Non-200 replies are marked "1" and failed connections "2". Neither contains
                // hRet= or status=, so both end in the parse-failure branch with that code in the
                // message.
                this.result = "1";
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error").append(e.getMessage()).toString());
            this.responseCode = -1;
            this.result = "2";
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (stream != null) {
                    stream.close();
                }
                if (buffer != null) {
                    buffer.close();
                }
            } catch (Exception ignored) {
            }
        }
        this.rawResponse = this.result;
        try {
            // The hRet value is not used; the call only fails on a response that is too short.
            this.result.substring(this.result.indexOf("hRet=") + 5);
            // Status is the text after status= up to the next carriage return; a reply holding
            // status=1301\r\n gives 1301.
            String status = this.result.substring(this.result.indexOf("status=") + 7);
            status = status.substring(0, status.indexOf("\r"));
            status = status.trim();
            // Both 1300 and 1301 activate; noCharge tells whether this activation was charged
            // (1300) or free (1301).
            if (status.trim().equals("1300")) {
                this.noCharge = false;
                activated = true;
                this.result = "Mua thành công, lần kích hoạt này trừ 12 tệ. Hãy tiếp tục chơi. (mã trạng thái: 1300)";
            } else if (status.trim().equals("1301")) {
                activated = true;
                this.noCharge = true;
                this.result = "Kích hoạt thành công, lần này không trừ phí. Hãy tiếp tục chơi. (mã trạng thái: 1301)";
            } else if (status.trim().equals("1312")) {
                activated = false;
                // Other known codes map to fixed messages and leave activated false.
                this.result = "Gói của dịch vụ này chưa được đăng ký (mã trạng thái: 1312)";
            } else if (status.trim().equals("1316")) {
                activated = false;
                this.result = "Người dùng chưa đăng ký gói này (mã trạng thái: 1316)";
            } else if (status.trim().equals("115")) {
                activated = false;
                this.result = "Bạn chưa đăng ký dịch vụ này, hãy đăng ký trước (mã trạng thái: 115)";
            } else if (status.trim().equals("118")) {
                activated = false;
                this.result = "Bạn đã đăng ký dịch vụ này (mã trạng thái: 118)";
            } else if (status.trim().equals("139")) {
                activated = false;
                this.result = "Số điện thoại của bạn không dùng được dịch vụ này (mã trạng thái: 139)";
            } else if (status.trim().equals("140")) {
                activated = false;
                this.result = "Bạn chưa đăng ký dịch vụ này (mã trạng thái: 140)";
            } else if (status.trim().equals("141")) {
                activated = false;
                this.result = "Số điện thoại của bạn không dùng được dịch vụ này (mã trạng thái: 141)";
            } else if (status.trim().equals("1832")) {
                activated = false;
                this.result = "Dịch vụ này chưa mở, vui lòng chờ thêm (mã trạng thái: 1832)";
            } else if (status.trim().equals("1836")) {
                activated = false;
                this.result = "Dịch vụ này đang thử nghiệm (mã trạng thái: 1836)";
            } else if (status.trim().equals("1874")) {
                activated = false;
                this.result = "Số điện thoại của bạn không dùng được dịch vụ này (mã trạng thái: 1874)";
            } else if (status.trim().equals("1875")) {
                activated = false;
                this.result = "Không lấy được số điện thoại, vui lòng thử lại sau (mã trạng thái: 1875)";
            } else if (status.trim().equals("1877")) {
                activated = false;
                this.result = "Vui lòng truy cập bằng điện thoại (mã trạng thái: 1877)";
            } else if (parseCode(status) >= 9000) {
                activated = false;
                this.result = new StringBuffer().append("Hệ thống bận, hiện chưa dùng được, vui lòng thử lại sau (mã trạng thái:").append(parseCode(status)).append("）").toString();
            } else {
                activated = false;
                this.result = new StringBuffer().append("Kích hoạt thất bại (mã trạng thái:").append(status).append("), vui lòng quay lại thử lại").toString();
            }
        } catch (Exception e) {
            // Any parse failure, including an empty reply, puts the raw reply text inside the
            // failure message.
            activated = false;
            this.result = new StringBuffer().append("Kích hoạt thất bại (mã trạng thái:").append(this.rawResponse).append("), vui lòng quay lại thử lại").toString();
        }
        // The scene is switched only after result holds the final message, so getMessage() already
        // returns it when the scene changes.
        done = activated;
        PromoCanvas.setScene(120);
    }
}
