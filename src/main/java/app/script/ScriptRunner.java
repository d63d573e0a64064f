package app.script;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import app.display.DialogManager;
import app.game.PromoCanvas;
import app.resource.ImageBank;

// runs the scripts of the "script" bank: entry 0 = u16 n, n x u16 length, the code of scripts 0..n-1
public final class ScriptRunner {
    private PromoCanvas host;
    private ImageBank bank;
    private int scriptId = -1;
    private byte[][] scripts = new byte[0][];
    private byte[] code;
    private int pc;
    private int wait;
    private boolean running;

    public ScriptRunner(PromoCanvas host, ImageBank bank) {
        this.host = host;
        this.bank = bank;
    }

    public final void loadScript(int entry) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bank.getData()));
            int count = in.readUnsignedShort();
            int[] lengths = new int[count];
            for (int i = 0; i < count; i++) {
                lengths[i] = in.readUnsignedShort();
            }
            scripts = new byte[count][];
            for (int i = 0; i < count; i++) {
                scripts[i] = new byte[lengths[i]];
                in.readFully(scripts[i]);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void selectScript(int id) {
        scriptId = id;
        code = id >= 0 && id < scripts.length ? scripts[id] : null;
        pc = 0;
        wait = 0;
    }

    public final int getScriptId() {
        return scriptId;
    }

    public final void restart() {
        running = true;
    }

    public final void stop() {
        running = false;
    }

    public final void update() {
        if (wait > 0 && --wait > 0) {
            return;
        }
        if (wait < 0) {
            if (DialogManager.isVisible()) {
                return;
            }
            wait = 0;
        }
        while (running && wait == 0) {
            if (code == null || pc >= code.length) {
                host.stopScript();
                return;
            }
            execute(code[pc++] & 0xFF);
        }
    }

    private int readShort() {
        int value = (code[pc] << 8) | (code[pc + 1] & 0xFF);
        pc += 2;
        return value;
    }

    private int readUnsignedByte() {
        return code[pc++] & 0xFF;
    }

    private byte readByte() {
        return code[pc++];
    }

    private boolean readBoolean() {
        return code[pc++] != 0;
    }

    private void execute(int op) {
        int a, b, c, d, e, f;
        byte dir;
        switch (op) {
            case 0x00: // END
                host.stopScript();
                break;
            case 0x01: // PAUSE
                host.pauseScript();
                break;
            case 0x02: // TEXT entry
                host.loadText(readShort());
                break;
            case 0x03: // TALK first, count
                a = readShort();
                host.startTalk(a, readShort());
                break;
            case 0x04: // MSG line, duration
                a = readShort();
                host.showText(a, readShort());
                break;
            case 0x05: // ASK question
                PromoCanvas.showPrompt(readShort());
                break;
            case 0x06: { // MENU n, lines
                int[] lines = new int[readUnsignedByte()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = readShort();
                }
                host.showMenu(lines);
                break;
            }
            case 0x07: // ARROWS mode
                host.setupChoice(readShort());
                break;
            case 0x08: // WARP map, x, y, dir
                a = readShort();
                b = readShort();
                c = readShort();
                host.warp(a, b, c, readByte());
                break;
            case 0x09: // PLACE actor, x, y, dir
                a = readShort();
                b = readShort();
                c = readShort();
                host.placeActor(a, b, c, readByte());
                break;
            case 0x0A: // EXTRA type, x, y, dir, slot
                a = readShort();
                b = readShort();
                c = readShort();
                dir = readByte();
                host.addExtraActor(a, b, c, dir, readShort());
                break;
            case 0x0B: // ENEMY type, x, y, dir, spreadX, spreadY, slot
                a = readShort();
                b = readShort();
                c = readShort();
                dir = readByte();
                d = readShort();
                e = readShort();
                f = readShort();
                host.addLeveledActor(a, b, c, dir, d, e, f);
                break;
            case 0x0C: // REMOVE actor
                host.removeActor(readShort());
                break;
            case 0x0D: // GETHERO var
                a = readUnsignedByte();
                ScriptEngine.vars[a] = host.getActiveIndex();
                break;
            case 0x0E: // GIVE item, count
                a = readShort();
                host.giveItem(a, readShort());
                break;
            case 0x0F: // TAKE item, count
                a = readShort();
                host.takeItem(a, readShort());
                break;
            case 0x10: // DIR actor, dir
                a = readShort();
                host.setActorDir(a, readByte());
                break;
            case 0x11: // NOBUMP on
                host.setMapPaused(readBoolean());
                break;
            case 0x12: // SHOW actor, on
                a = readShort();
                host.setActorVisible(a, readBoolean());
                break;
            case 0x13: // HERO index
                host.setActiveIndex(readShort());
                break;
            case 0x14: // BATTLE id, level
                a = readShort();
                host.startBattle(a, readShort());
                break;
            case 0x15: // ILLU chapter
                host.startIllustration(readShort());
                break;
            case 0x16: // SHAKE frames
                host.startShake(readShort());
                break;
            case 0x17: // DIM on
                host.setDimmed(readBoolean());
                break;
            case 0x18: // RAISE actor, on
                a = readShort();
                host.setActorRaised(a, readBoolean());
                break;
            case 0x19: { // CAMERA fixed, x, y
                boolean fixed = readBoolean();
                a = readShort();
                host.setView(fixed, a, readShort());
                break;
            }
            case 0x1A: // STATE actor, state
                a = readShort();
                host.setActorState(a, readByte());
                break;
            case 0x1B: // WATER on
                host.setWaterRising(readBoolean());
                break;
            case 0x1C: // SCENE id
                host.setGameScene(readShort());
                break;
            case 0x1D: // CAPTION message, frames
                a = readShort();
                host.showMessage(a, readShort());
                break;
            case 0x1E: // FULLSCR on
                PromoCanvas.setFullScreen(readBoolean());
                break;
            case 0x1F: // HINTIMG on
                host.setShowHint(readBoolean());
                break;
            case 0x20: // EXTRAS count
                host.setExtraCount(readShort());
                break;
            case 0x21: // NPCIMG on
                host.setShowNpcSprites(readBoolean());
                break;
            case 0x22: // WHITEBOX on
                host.setFadeOut(readBoolean());
                break;
            case 0x23: // EFFECT on
                host.setFadeIn(readBoolean());
                break;
            case 0x24: // KEYWAIT event
                host.waitForKey(readShort());
                break;
            case 0x25: // FARM spot, type
                a = readShort();
                host.setFarmSpot(a, readShort());
                break;
            case 0x26: // WALKX actor, x
                a = readShort();
                host.moveActorToX(a, readShort());
                break;
            case 0x27: // WALKY actor, y
                a = readShort();
                host.moveActorToY(a, readShort());
                break;
            case 0x28: // HINTMENU on
                host.setHintMenu(readBoolean());
                break;
            case 0x29: // MINIGAME index
                host.startMiniGame(readShort());
                break;
            case 0x2A: // BMENU choice
                host.setBattleMenuChoice(readShort());
                break;
            case 0x2B: // TUTDONE
                PromoCanvas.endBattleTutorial();
                break;
            case 0x2C: // UNFREEZE
                PromoCanvas.unfreeze();
                break;
            case 0x2D: // ANIM1
                host.startJump();
                break;
            case 0x2E: // ANIM2
                host.startFlyOff();
                break;
            case 0x30: // GOTO target
                pc = readShort();
                break;
            case 0x31: { // IF var, op, value, target
                a = ScriptEngine.vars[readUnsignedByte()];
                b = readUnsignedByte();
                c = readShort();
                d = readShort();
                boolean jump;
                switch (b) {
                    case 0:
                        jump = a == c;
                        break;
                    case 1:
                        jump = a != c;
                        break;
                    case 2:
                        jump = a < c;
                        break;
                    case 3:
                        jump = a >= c;
                        break;
                    case 4:
                        jump = a > c;
                        break;
                    default:
                        jump = a <= c;
                        break;
                }
                if (jump) {
                    pc = d;
                }
                break;
            }
            case 0x32: // SET var, value
                a = readUnsignedByte();
                ScriptEngine.vars[a] = readShort();
                break;
            case 0x33: // WAIT frames (< 0: until the dialog box is closed)
                wait = readShort();
                break;
            default:
                host.stopScript();
                break;
        }
    }
}
