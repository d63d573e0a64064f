/*
 * Keeps the game's shared image banks, scrollable text resources and fixed Vietnamese strings in
 * static fields, and loads and frees them. loadStage runs in numbered steps: 0 loads the cover and
 * head banks, 1 loads the ui bank, and 2 reads a run of text streams from a temporary raw bank,
 * then loads the angle tables. Talk, fight, cover and illustration banks each have their own load
 * and release pair. Every release method nulls its field, so the matching load builds a fresh
 * bank. Loaders print and continue on failure, except loadStage, which discards the exception
 * silently.
 */
package app.game;

import app.display.GameCanvas;
import app.display.ScrollText;
import app.resource.ImageBank;

// tài nguyên và chuỗi dùng chung của game
public final class GameData {

    /**
     * Set by loadTalk and cleared by releaseTalk.
     */
    public static ImageBank talkSprite;

    public static ImageBank headSprite;

    public static ImageBank uiSprite;

    /**
     * Only exists during stage 2 of loadStage, which releases and nulls it once every stream has
     * been read.
     */
    private static ImageBank rawSprite;

    public static ImageBank fightSprite;

    public static ImageBank illuSprite;

    public static ImageBank covSprite;

    /**
     * Help pages get the same colours, reflow arguments and hidden thumb in loadStage.
     */
    public static ScrollText helpPage1;
    public static ScrollText helpPage2;
    public static ScrollText helpPage3;

    public static ScrollText helpPage4;

    public static ScrollText gadgetTexts;

    public static ScrollText hintTexts;

    public static ScrollText storyTexts;

    public static ScrollText itemTexts;

    /**
     * Order of names matches the hero index used elsewhere.
     */
    public static final String[] heroNames = {"Nobita", "Doraemon", "Roppuru"};

    public static final String[] questionTexts = {"Nghỉ một chút không?"
    };

    public static final String[] chatLines = {
        "Ầm ầm~",
        "Đùng... bốp...",
        "Trên đường trở về..."
    };

    // tên map
    public static final String[] mapNames = {
        "Mỏ Siêu Từ 1",
        "Mỏ Siêu Từ 2",
        "Mỏ Siêu Từ 3",
        "Nhà Nobita",
        "Đường phố 1",
        "Đường phố 2",
        "Đường phố 3",
        "Bãi đỗ phi thuyền",
        "Vùng hoang Koya-Koya",
        "Vùng hoang Koya-Koya",
        "Vùng hoang Koya-Koya 2",
        "Vùng hoang Koya-Koya 3",
        "Vùng hoang Koya-Koya 4",
        "Vùng hoang Koya-Koya 1",
        "Bãi đất trống",
        "Nhà Roppuru",
        "Ngoài nhà Roppuru",
        "Ngoài nhà Roppuru",
        "Thành phố Trái Đất",
        "Thành phố Thổ Khách tinh",
        "Hành tinh lạ"
    };

    // mô tả các chỉ số nhân vật
    public static final String[] statDescriptions = {
        "Sức mạnh: ảnh hưởng đòn đánh thường của nhân vật.",
        "Trí tuệ: ảnh hưởng sức mạnh bảo bối trong túi thần kỳ và SP tối đa.",
        "Tốc độ: ảnh hưởng thứ tự ra tay của nhân vật.",
        "Thể lực: ảnh hưởng HP tối đa và phòng thủ của nhân vật."
    };

    // start menu, trong game
    static {
        // The four start-menu variants differ only in whether the settings and add-game entries
        // are included.
        String[] mainMenuFull = new String[]{"Phiêu lưu mới", "Tiếp tục hành trình", "Thêm game", "Cài đặt", "Trợ giúp/Giới thiệu", "Thoát game"};
        String[] mainMenuNoSettings = new String[]{"Phiêu lưu mới", "Tiếp tục hành trình", "Thêm game", "Trợ giúp/Giới thiệu", "Thoát game"};
        String[] mainMenuNoAddGame = new String[]{"Phiêu lưu mới", "Tiếp tục hành trình", "Cài đặt", "Trợ giúp/Giới thiệu", "Thoát game"};
        String[] mainMenuShort = new String[]{"Phiêu lưu mới", "Tiếp tục hành trình", "Trợ giúp/Giới thiệu", "Thoát game"};

        // Four text-size choices, starting with the off option.
        String[] textSizeOptions = new String[]{"Tắt", "Nhỏ", "Trong", "Lớn"};

        // chọn lệnh trong trận đánh
        String[] hSkillMenuFull = new String[]{"Tấn công", "Túi thần kỳ", "Vật phẩm", "Cửa hàng", "Bỏ chạy"};
        // Compared with the full list, this one drops the second entry, the magic-pocket command;
        // the shop entry is kept.
        String[] hSkillMenuNoShop = new String[]{"Tấn công", "Vật phẩm", "Cửa hàng", "Bỏ chạy"};

    }

    // load resources
    public static void loadStage(int stage) {
        // Any exception ends the current stage with no log, so fields that come after the failing
        // call stay null.
        try {
            // Stage numbers other than 0, 1 and 2 do nothing.
            switch (stage) {
                case 0:
                    loadCover();
                    loadHead();
                    break;
                case 1:
                    // The ui bank is rebuilt on every call to stage 1, with no null check.
                    uiSprite = new ImageBank("ui", 99, 49);
                    uiSprite.closeStream();
                    break;
                case 2:
                    // nextStream hands out the raw bank's entries in sequence. The blocks below
                    // must stay in this order: help 3, help 2, help 1, items, gadgets, story, help
                    // 4, hints.
                    rawSprite = new ImageBank("raw", 0, 0);

                    // Each block loads only while its field is still null.
                    if (helpPage3 == null) {
                        helpPage3 = new ScrollText();
                        helpPage3.loadLines(rawSprite.nextStream());
                        helpPage3.setColors(0x2B8BAB, 0xff0000);
                        // All four help pages are reflowed with 260, 140 and a backslash
                        // character. Item, story and hint texts are loaded without reflow or
                        // colours.
                        helpPage3.reflow(260, 140, '\\');
                        helpPage3.hideThumb(0);
                    }

                    if (helpPage2 == null) {
                        helpPage2 = new ScrollText();
                        helpPage2.loadLines(rawSprite.nextStream());
                        helpPage2.setColors(0x2B8BAB, 0xff0000);
                        helpPage2.reflow(260, 140, '\\');
                        helpPage2.hideThumb(0);
                    }

                    if (helpPage1 == null) {
                        helpPage1 = new ScrollText();
                        helpPage1.loadLines(rawSprite.nextStream());
                        helpPage1.setColors(0x2B8BAB, 0xff0000);
                        helpPage1.reflow(260, 140, '\\');
                        helpPage1.hideThumb(0);
                    }

                    if (itemTexts == null) {
                        itemTexts = new ScrollText();
                        itemTexts.loadLines(rawSprite.nextStream());
                    }

                    // Gadget text gets the help-page colours but no reflow.
                    if (gadgetTexts == null) {
                        gadgetTexts = new ScrollText();
                        gadgetTexts.loadLines(rawSprite.nextStream());
                        gadgetTexts.setColors(0x2B8BAB, 0xff0000);
                    }

                    if (storyTexts == null) {
                        storyTexts = new ScrollText();
                        storyTexts.loadLines(rawSprite.nextStream());
                    }

                    if (helpPage4 == null) {
                        helpPage4 = new ScrollText();
                        helpPage4.loadLines(rawSprite.nextStream());
                        helpPage4.setColors(0x2B8BAB, 0xff0000);
                        helpPage4.reflow(260, 140, '\\');
                        helpPage4.hideThumb(0);
                    }

                    if (hintTexts == null) {
                        hintTexts = new ScrollText();
                        hintTexts.loadLines(rawSprite.nextStream());
                    }

                    // Entry 8 is opened directly by index rather than through nextStream, after
                    // the eight sequential reads above.
                    GameCanvas.loadAngleTables(rawSprite.openEntry(8));

                    // Close, release and null the raw bank so nothing keeps it alive after this
                    // stage.
                    rawSprite.closeStream();
                    rawSprite.release();
                    rawSprite = null;
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike loadCover and loadIllu, there is no null check, so each call builds a new bank. If
     * the constructor throws, the old value stays.
     */
    public static void loadTalk() {
        try {
            talkSprite = new ImageBank("talk", 0, 0);
            talkSprite.closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly; a second call finds null and does nothing.
     */
    public static void releaseTalk() {
        if (talkSprite != null) {
            talkSprite.release();
            talkSprite = null;
        }
    }

    /**
     * Rebuilds the bank on every call; a failure is printed and the previous value kept.
     */
    public static void loadFight() {
        try {
            fightSprite = new ImageBank("fight", 38, 35);
            fightSprite.closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseFight() {
        if (fightSprite != null) {
            fightSprite.release();
            fightSprite = null;
        }
    }

    /**
     * Also called from stage 0 of loadStage.
     */
    public static void loadHead() {
        try {
            headSprite = new ImageBank("head", 7, 3);
            headSprite.closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads only when no cover bank is held, so stage 0 can run repeatedly without reloading it.
     */
    public static void loadCover() {
        try {
            if (covSprite == null) {
                covSprite = new ImageBank("cov", 18, 24);
                covSprite.closeStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field lets a later loadCover build it again.
     */
    public static void releaseCover() {
        if (covSprite != null) {
            covSprite.release();
            covSprite = null;
        }
    }

    /**
     * Guarded by a null check like loadCover, so repeated calls reuse the loaded bank.
     */
    public static void loadIllu() {
        try {
            if (illuSprite == null) {
                illuSprite = new ImageBank("illu", 14, 14);
                illuSprite.closeStream();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void releaseIllu() {
        if (illuSprite != null) {
            illuSprite.release();
            illuSprite = null;
        }
    }

}
