package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import billing.BillingStandIn;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The activation screens (scenes 122 offer, 121 activating, 120 result) against the billing stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationTest {
    private static BillingStandIn billing;
    private static Emulator emu;
    private static Object promo;

    @BeforeClass
    public static void boot() throws Exception {
        billing = new BillingStandIn(0);
        emu = Emulator.start("app.game.STA", 320, 240, "billing.url=" + billing.url());
        promo = emu.bootToMenu(-6);
    }

    /** Nothing in the game leads to the offer: the test sets it. */
    private static void offer() {
        emu.set("app.game.PromoCanvas", "pendingScene", 122);
        emu.waitFor(() -> emu.scene() == 122, 5000);
        emu.frames(2);
    }

    /** "Kích hoạt": scene 121 while the stand-in holds the order, then the result (scene 120); its text. */
    private static String activate(String shot) throws Exception {
        synchronized (billing) {
            emu.key(-6);
            emu.waitFor(() -> emu.scene() == 121, 5000);
            emu.frames(12);
            if (shot != null) {
                emu.screenshot(new File("target/shots/" + shot));
            }
        }
        emu.waitFor(() -> emu.scene() == 120, 10000);
        emu.frames(2);
        return (String) emu.call("app.display.OrderClient", "getMessage");
    }

    @Test(timeout = 120000)
    public void a_paidOrderContinuesIntoTheGame() throws Exception {
        emu.newGame(promo); // on the first map
        Object scene = emu.game(promo);
        offer();
        billing.setPaid(true);
        String message = activate("activating-paid.png");
        billing.setPaid(false);
        assertTrue(message, message.startsWith("Mua thành công"));
        assertEquals(true, emu.get("app.display.OrderClient", "done"));
        emu.screenshot(new File("target/shots/paid.png"));
        emu.key(-6); // "Tiếp tục"
        emu.waitFor(() -> emu.scene() == 6 && emu.getInt(scene, "currentScene") == 2, 5000);
        emu.set("app.display.GameCanvas", "recordData", new byte[777]);
        emu.call("app.display.GameCanvas", "loadRecords"); // what the record store holds
        assertEquals(1, ((byte[]) emu.get("app.display.GameCanvas", "recordData"))[97 >> 4]);
        emu.frames(5);
        emu.screenshot(new File("target/shots/continued.png"));
    }

    @Test(timeout = 60000)
    public void b_refusalOffersBackAndExit() throws Exception {
        String text = (String) emu.get(promo, "promoText");
        emu.set(promo, "promoText", text + "\n" + text + "\n" + text); // the offer fits one screen: make it scroll
        offer();
        emu.key(-2);
        emu.key(-2);
        assertEquals(-36, emu.getInt(promo, "scrollOffset"));
        emu.screenshot(new File("target/shots/offer-scrolled.png"));
        emu.key(-1);
        emu.key(-1);
        assertEquals(0, emu.getInt(promo, "scrollOffset"));
        emu.set(promo, "promoText", text);
        offer();
        emu.screenshot(new File("target/shots/offer.png"));

        String message = activate("activating.png");
        assertEquals("sender=202&cpId=YOUR_CP_ID&cpServiceId=YOUR_CP_SERVICE_ID&channelId=YOUR_CHANNEL_ID", billing.lastOrder);
        assertEquals("Người dùng chưa đăng ký gói này (mã trạng thái: 1316)", message);
        assertEquals(false, emu.get("app.display.OrderClient", "done"));
        emu.screenshot(new File("target/shots/refused.png"));
        emu.key(-6); // "Quay lại"
        emu.waitFor(() -> emu.scene() == 122, 5000);

        System.setProperty("billing.url", "http://127.0.0.1:1/"); // nothing listens there
        message = activate(null);
        assertEquals("Kích hoạt thất bại (mã trạng thái:2), vui lòng quay lại thử lại", message);
        emu.screenshot(new File("target/shots/unreachable.png"));
        emu.key(-7); // "Thoát"
        emu.waitFor(emu::destroyed, 10000);
    }
}
