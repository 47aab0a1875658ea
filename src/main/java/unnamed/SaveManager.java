package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import dream.GameCanvas;

/**
 * Story/event script runner. Each map has a plain text script /script/s&lt;mapKey&gt;.txt
 * (mapKey = "1" for /map/1.j11): one command per line, ":name" lines are labels, "#" lines are
 * comments. A program counter walks the commands; blocking commands set a wait that is checked
 * on every {@link #update()} (GameCanvas calls it once a frame while the map runs, and 3 or 5
 * times in a row right after a load).
 *
 * Story progress is a number kept in GameCanvas.storyStage (the "title" string that the save
 * slot stores and that is passed to {@link #start(String)}); anything that is not a number,
 * e.g. the default title of a new game, is stage 0. GameCanvas.mapKeyChar (also saved) holds the
 * first character of the current map's key, so a loaded game returns to the map it was saved on
 * (map keys are one character: /map/1.j11, /map/2.j11).
 *
 * The map file itself places the player, its own NPCs, boxes, exits and shop NPCs (ColorScheme,
 * GameCanvas.handleEvents); the script runs only once the map's actors are placed.
 *
 * Commands (X/Y in map pixels, TX/TY in tiles, D = direction 0 down, 1 left, 2 right, 3 up;
 * SLOT = script actor slot, 999 = the player; script slots must not reuse map record ids):
 * player X Y D | npc SLOT TYPE X Y D | remove SLOT | face SLOT D | npctext SLOT TEXT
 * say TEXT* | talk TEXT|TEXT..* | scene TEXT* | wait FRAMES* | walk SLOT X Y SPEED*
 * path SLOT TX TY SPEED* | choice Q A B LABEL* | shop ID* | charge N* | battle PARTY MONSTERS [1]*
 * map KEY TX TY | end N | stage N | if N LABEL | ifge N LABEL | goto LABEL | give ID N | take ID N
 * join HERO | leave HERO | equip HERO ITEM | unequip HERO ITEM | set ID KEY VALUE | npcs 0/1
 * text PATH | ontalk SLOT LABEL | onpos X Y R LABEL | idle*          (* = waits)
 */
public class SaveManager {
    /** Texts of the two endings ("end 1", "end 2"); GameCanvas.exitSceneName1/2 are set from them. */
    public static final String ENDING_1 = "妖王被打倒了，幽林重归宁静，青石村又迎来了和平的日子。——完——";
    public static final String ENDING_2 = "少女的旅途到此告一段落。——完——";

    private static final int PLAYER = 999;
    /** Texts of "choice" (section 3, keys = the numbers given); "text PATH" changes the file. */
    private static final String DEFAULT_TEXT = "/script/choice.txt";

    private static final int W_NONE = 0, W_DIALOG = 1, W_SCENE = 2, W_FRAMES = 3, W_WALK = 4,
            W_PATH = 5, W_CHOICE = 6, W_SHOP = 7, W_CHARGE = 8, W_BATTLE = 9, W_IDLE = 10,
            W_STOP = 12;

    private final GameCanvas canvas;

    private String[] cmds;
    private String[] args;
    private Hashtable labels;
    private int pc;
    private int wait;
    private int count;
    private int waitFrame;
    private int lastFrame = -1;
    private Unit waitUnit;
    private int waitX, waitY, waitSpeed;
    private String waitLabel;

    private int stage;
    private boolean loading;
    private String savedMap;
    private String jumpMap;
    private int savedX, savedY;

    // idle triggers: type 0 = talk (a = slot), 1 = position (a = x, trigY, trigRadius)
    private final int[] trigType = new int[8];
    private final int[] trigA = new int[8];
    private final int[] trigY = new int[8];
    private final int[] trigRadius = new int[8];
    private final String[] trigLabel = new String[8];
    private int trigCount;

    public SaveManager(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Loads the current map's script and runs it from the top. Called on every map load (screen 35)
     * and when a game begins (new or loaded). {@code title} is the saved story stage.
     */
    public void start(String title) {
        String key = mapKey();
        if (GameCanvas.currentScreen != 35) {
            // A game begins. After a load the map (always map 1 here) must put the player back where
            // the save was made (readHero restored the position), on the saved map.
            jumpMap = null;
            if (loading && canvas.player != null) {
                savedX = canvas.player.posX;
                savedY = canvas.player.posY;
                GameCanvas.colorScheme.entryX = savedX;
                GameCanvas.colorScheme.entryY = savedY;
                if (savedMap != null && savedMap.length() > 0 && !savedMap.equals(key)
                        && getClass().getResourceAsStream("/map/" + savedMap + ".j11") != null) {
                    jumpMap = savedMap;
                }
            }
            loading = false;
        }
        stage = 0;
        if (title != null) {
            try {
                stage = Integer.parseInt(title.trim());
            } catch (NumberFormatException e) {
                stage = 0;
            }
        }
        GameCanvas.mapKeyChar = key.substring(0, 1);
        trigCount = 0;
        wait = W_NONE;
        waitUnit = null;
        pc = 0;
        load("/script/s" + key + ".txt");
        if (GameCanvas.dataLoader != null && !canvas.shopOpen) {
            GameCanvas.dataLoader.state = DataLoader.IDLE;
        }
    }

    /** A slot was loaded (on the loading screen) or written; 1-based. */
    public void selectSlot(int slot) {
        if (GameCanvas.currentScreen == 1) {
            loading = true;
            savedMap = GameCanvas.mapKeyChar;
        }
    }

    /** Runs the script until it has to wait. */
    public void update() {
        int frame = GameCanvas.frameCounter;
        boolean newFrame = frame != lastFrame;
        lastFrame = frame;
        // Wait until the map has placed its actors (ColorScheme.placeNpcs on the first map frame).
        if (GameCanvas.colorScheme == null || GameCanvas.colorScheme.pendingNpcs != null) {
            return;
        }
        if (jumpMap != null) {
            if (GameCanvas.currentScreen != 10 || canvas.locked) {
                return;
            }
            String m = jumpMap;
            jumpMap = null;
            GameCanvas.colorScheme.entryX = savedX;
            GameCanvas.colorScheme.entryY = savedY;
            changeMap(m);
            canvas.inEvent = false;
            return;
        }
        if (cmds == null) {
            canvas.inEvent = false;
            return;
        }
        for (int guard = 0; guard < 200; guard++) {
            if (wait != W_NONE) {
                if (!waitDone(newFrame)) {
                    break;
                }
                wait = W_NONE;
            }
            if (pc >= cmds.length) {
                break;
            }
            int i = pc++;
            try {
                exec(cmds[i], args[i]);
            } catch (RuntimeException e) {
                System.out.println("script line " + i + " " + cmds[i] + " " + args[i] + ": " + e);
            }
        }
        canvas.inEvent = busy();
    }

    private boolean busy() {
        switch (wait) {
            case W_DIALOG:
            case W_SCENE:
            case W_FRAMES:
            case W_WALK:
            case W_PATH:
            case W_CHOICE:
            case W_SHOP:
                return true;
            case W_NONE:
                return cmds != null && pc < cmds.length;
            default:
                return false;
        }
    }

    // ---- commands ----

    private void exec(String command, String argText) {
        String[] words = tokens(argText);
        if (command.equals("player")) {
            place(canvas.player, words, 0);
        } else if (command.equals("npc")) {
            canvas.assignSlot(num(words, 0), num(words, 1));
            Unit u = actor(num(words, 0));
            if (u != null) {
                place(u, words, 2);
            }
        } else if (command.equals("remove")) {
            canvas.releaseSlot(num(words, 0));
        } else if (command.equals("face")) {
            Unit u = actor(num(words, 0));
            if (u != null) {
                u.setDirection(num(words, 1));
            }
        } else if (command.equals("npctext")) {
            canvas.setNpcText(num(words, 0), rest(argText), null);
        } else if (command.equals("say")) {
            GameCanvas.messageBox.showMessage(argText, 20, true);
            waitFor(W_DIALOG);
        } else if (command.equals("talk")) {
            ObjectList msgs = new ObjectList();
            int from = 0;
            for (int k = argText.indexOf('|'); k >= 0; k = argText.indexOf('|', from)) {
                msgs.add(argText.substring(from, k));
                from = k + 1;
            }
            msgs.add(argText.substring(from));
            GameCanvas.messageBox.show(msgs, 20, 0);
            waitFor(W_DIALOG);
        } else if (command.equals("scene")) {
            canvas.showMessage(argText);
            waitFor(W_SCENE);
        } else if (command.equals("end")) {
            canvas.showMessage(num(words, 0) == 2 ? ENDING_2 : ENDING_1);
            waitFor(W_SCENE);
        } else if (command.equals("wait")) {
            count = num(words, 0);
            waitFor(W_FRAMES);
        } else if (command.equals("walk")) {
            Unit u = actor(num(words, 0));
            if (u != null) {
                int speed = num(words, 3);
                GameCanvas.moveActorTo(u, num(words, 1), num(words, 2), speed < 1 ? 1 : speed, 0, 0);
                u.moving = true;
                waitUnit = u;
                count = 600;
                waitFor(W_WALK);
            }
        } else if (command.equals("path")) {
            Unit u = actor(num(words, 0));
            if (u != null) {
                u.path = null;
                u.arrived = 0;
                waitUnit = u;
                waitX = num(words, 1);
                waitY = num(words, 2);
                waitSpeed = num(words, 3);
                count = 600;
                waitFor(W_PATH);
            }
        } else if (command.equals("choice")) {
            if (GameCanvas.scriptPath == null) {
                GameCanvas.scriptPath = DEFAULT_TEXT;
            }
            canvas.resetChoice();
            canvas.layoutMessage(new int[] {num(words, 0), num(words, 1), num(words, 2)});
            waitLabel = words.length > 3 ? words[3] : null;
            count = 0;
            if (GameCanvas.dataLoader != null) {
                GameCanvas.dataLoader.state = DataLoader.OPENING;
            }
            waitFor(W_CHOICE);
        } else if (command.equals("shop")) {
            if (GameCanvas.dataLoader != null && GameCanvas.dataLoader.open(num(words, 0))) {
                waitFor(W_SHOP);
            }
        } else if (command.equals("charge")) {
            // inEvent must be off, or closing offer 4 on the map leaves the world frozen.
            canvas.inEvent = false;
            canvas.requestState(num(words, 0));
            waitFor(W_CHARGE);
        } else if (command.equals("battle")) {
            int[] party = words.length > 0 && !words[0].equals("-") ? list(words[0]) : new int[] {1001};
            GameCanvas.messageBox.partyIds = party.length > 0 ? party : new int[] {1001};
            GameCanvas.messageBox.monsterIds = list(words.length > 1 ? words[1] : "");
            canvas.afterFadeAction = num(words, 2) == 1 ? 4 : 3;
            canvas.startWipeWithFlag(0, 0, 0, false);
            count = 0;
            waitFor(W_BATTLE);
        } else if (command.equals("map")) {
            if (words.length >= 3) {
                GameCanvas.colorScheme.entryX = ColorScheme.tileToPixelX(num(words, 1));
                GameCanvas.colorScheme.entryY = ColorScheme.tileToPixelY(num(words, 2));
            }
            changeMap(words.length > 0 ? words[0] : "1");
        } else if (command.equals("stage")) {
            stage = num(words, 0);
            canvas.storyStage = String.valueOf(stage);
        } else if (command.equals("if")) {
            if (stage == num(words, 0)) {
                jump(words[1]);
            }
        } else if (command.equals("ifge")) {
            if (stage >= num(words, 0)) {
                jump(words[1]);
            }
        } else if (command.equals("goto")) {
            jump(words[0]);
        } else if (command.equals("give")) {
            GameCanvas.addItem(num(words, 0), num(words, 1));
        } else if (command.equals("take")) {
            canvas.consumeItem(num(words, 0), num(words, 1));
        } else if (command.equals("join")) {
            canvas.activateHero(num(words, 0));
        } else if (command.equals("leave")) {
            canvas.dismissHero(num(words, 0));
        } else if (command.equals("equip")) {
            canvas.equipItem(num(words, 0), num(words, 1));
        } else if (command.equals("unequip")) {
            canvas.unequipItem(num(words, 0), num(words, 1));
        } else if (command.equals("set")) {
            canvas.setActorValue(num(words, 0), num(words, 1), num(words, 2));
        } else if (command.equals("npcs")) {
            canvas.setNpcsVisible(num(words, 0) != 0);
        } else if (command.equals("text")) {
            GameCanvas.scriptPath = argText;
        } else if (command.equals("ontalk")) {
            addTrigger(0, num(words, 0), 0, 0, words[1]);
        } else if (command.equals("onpos")) {
            addTrigger(1, num(words, 0), num(words, 1), num(words, 2), words[3]);
        } else if (command.equals("idle")) {
            canvas.selectActor(-1);
            waitFor(W_IDLE);
        } else {
            System.out.println("unknown script command: " + command);
        }
    }

    private void waitFor(int kind) {
        wait = kind;
        waitFrame = GameCanvas.frameCounter;
    }

    private boolean waitDone(boolean newFrame) {
        switch (wait) {
            case W_DIALOG:
                return GameCanvas.frameCounter != waitFrame && GameCanvas.messageBox.isReady();
            case W_SCENE:
                // Screen 34 (paintGame) shows the text until confirmed, then returns to 10 (or, for
                // an ending text, to the title).
                return GameCanvas.currentScreen == 10 && !canvas.locked;
            case W_FRAMES:
                if (newFrame) {
                    count--;
                }
                return count <= 0;
            case W_WALK:
                if (!newFrame) {
                    return false;
                }
                if (GameCanvas.stepMovement(waitUnit) || --count <= 0) {
                    waitUnit = null;
                    return true;
                }
                return false;
            case W_PATH:
                if (!newFrame) {
                    return false;
                }
                GameCanvas.moveToward(waitUnit, waitX, waitY, waitSpeed);
                if (waitUnit.arrived == 1 || --count <= 0) {
                    waitUnit.path = null;
                    waitUnit.setAction(0);
                    waitUnit = null;
                    return true;
                }
                return false;
            case W_CHOICE:
                return choiceDone(newFrame);
            case W_SHOP:
                return !canvas.shopOpen
                        && (GameCanvas.dataLoader == null || GameCanvas.dataLoader.state == DataLoader.IDLE);
            case W_CHARGE:
                return !canvas.inCutscene;
            case W_BATTLE:
                // Next call after the battle comes from screen 14 (then a wipe); wait until the map
                // is back and the wipe is over on two calls in frames in a row, so the screen-14 call
                // does not count and a map frame clears the picture flag (messageBox.pictureActive) that the
                // wipe's end sets before a "scene" shows screen 34.
                if (GameCanvas.currentScreen == 10 && !canvas.locked) {
                    if (GameCanvas.frameCounter != waitFrame + 1) {
                        count = 0;
                    }
                    waitFrame = GameCanvas.frameCounter;
                    return ++count >= 2;
                }
                count = 0;
                return false;
            case W_IDLE:
                return checkTriggers();
            default:
                return false;
        }
    }

    /** Draws the two-choice box over the map each frame; true once an option was confirmed. */
    private boolean choiceDone(boolean newFrame) {
        Graphics g = GameCanvas.screenGraphics;
        if (!newFrame || g == null || GameCanvas.currentScreen != 10) {
            return false;
        }
        // drawMessageBox takes the confirm key only while dataLoader.state > 3: a few frames of
        // OPENING keep the key that started the event from answering at once.
        if (++count > 3 && GameCanvas.dataLoader != null) {
            GameCanvas.dataLoader.state = DataLoader.OPEN;
        }
        canvas.drawPanel(g, 33, 37, 173, 245);
        if (!canvas.drawMessageBox(g, 33, 37, 173, 245)) {
            return false;
        }
        int answer = canvas.choiceAnswer;
        canvas.resetChoice();
        if (GameCanvas.dataLoader != null) {
            GameCanvas.dataLoader.state = DataLoader.IDLE;
        }
        GameCanvas.inputHandler.reset();
        GameCanvas.dirty = true;
        if (answer == 2 && waitLabel != null) {
            jump(waitLabel);
        }
        return true;
    }

    private void addTrigger(int type, int a, int y, int radius, String label) {
        if (trigCount >= trigType.length) {
            return;
        }
        trigType[trigCount] = type;
        trigA[trigCount] = a;
        trigY[trigCount] = y;
        trigRadius[trigCount] = radius;
        trigLabel[trigCount] = label;
        trigCount++;
    }

    private boolean checkTriggers() {
        if (GameCanvas.currentScreen != 10 || canvas.locked || canvas.shopOpen || canvas.actionPending) {
            return false;
        }
        for (int i = 0; i < trigCount; i++) {
            boolean fire = false;
            if (trigType[i] == 0) {
                Unit u = actor(trigA[i]);
                if (u != null && u.selected) {
                    u.selected = false;
                    fire = true;
                }
            } else {
                Hero p = canvas.player;
                fire = p != null && Math.abs(p.posX - trigA[i]) <= trigRadius[i] && Math.abs(p.posY - trigY[i]) <= trigRadius[i];
            }
            if (fire) {
                String label = trigLabel[i];
                trigCount = 0;
                jump(label);
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    /** Map change through the wipe (afterFadeAction 0 → screen 35); the player lands on entryX/Y. */
    private void changeMap(String key) {
        GameCanvas.currentMapPath = "/map/" + key + ".j11";
        canvas.afterFadeAction = 0;
        canvas.startWipeWithFlag(0, 0, 0, false);
        wait = W_STOP;
    }

    private void place(Unit u, String[] t, int from) {
        u.posX = num(t, from);
        u.posY = num(t, from + 1);
        u.setDirection(num(t, from + 2));
    }

    /** The actor on a script slot (Unit.scriptSlot), 999 = the player. */
    private Unit actor(int slot) {
        if (slot == PLAYER) {
            return canvas.player;
        }
        ObjectList l = canvas.actorList;
        if (l != null) {
            for (int i = 0; i < l.size(); i++) {
                Unit u = (Unit) l.elementAt(i);
                if (u.scriptSlot == slot) {
                    return u;
                }
            }
        }
        return null;
    }

    private void jump(String label) {
        Integer at = (Integer) labels.get(label);
        if (at == null) {
            System.out.println("script label not found: " + label);
            pc = cmds.length;
        } else {
            pc = at.intValue();
        }
    }

    private static String mapKey() {
        String p = GameCanvas.currentMapPath;
        if (p == null || p.length() < 10) {
            return "1";
        }
        return p.substring(5, p.length() - 4);
    }

    private void load(String path) {
        cmds = null;
        args = null;
        labels = new Hashtable();
        String[] lines = DrawUtil.readLines(path);
        if (lines.length == 0) {
            return;
        }
        // two passes: count, then fill
        for (int pass = 0; pass < 2; pass++) {
            int n = 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (line.charAt(0) == ':') {
                    if (pass == 1) {
                        labels.put(line.substring(1).trim(), new Integer(n));
                    }
                    continue;
                }
                if (pass == 1) {
                    int sp = line.indexOf(' ');
                    cmds[n] = sp < 0 ? line : line.substring(0, sp);
                    args[n] = sp < 0 ? "" : line.substring(sp + 1).trim();
                }
                n++;
            }
            if (pass == 0) {
                cmds = new String[n];
                args = new String[n];
            }
        }
    }

    private static String[] tokens(String s) {
        int n = 0;
        boolean in = false;
        for (int i = 0; i < s.length(); i++) {
            boolean sp = s.charAt(i) == ' ';
            if (!sp && !in) {
                n++;
            }
            in = !sp;
        }
        String[] t = new String[n];
        int k = 0;
        int start = -1;
        for (int i = 0; i <= s.length(); i++) {
            boolean sp = i == s.length() || s.charAt(i) == ' ';
            if (sp && start >= 0) {
                t[k++] = s.substring(start, i);
                start = -1;
            } else if (!sp && start < 0) {
                start = i;
            }
        }
        return t;
    }

    /** Text after the first token. */
    private static String rest(String s) {
        int sp = s.indexOf(' ');
        return sp < 0 ? "" : s.substring(sp + 1).trim();
    }

    private static int num(String[] t, int i) {
        if (i >= t.length) {
            return 0;
        }
        try {
            return Integer.parseInt(t[i]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1,2,3" → {1,2,3}. */
    private static int[] list(String s) {
        int n = s.length() == 0 ? 0 : 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ',') {
                n++;
            }
        }
        int[] r = new int[n];
        int from = 0;
        for (int k = 0; k < n; k++) {
            int end = s.indexOf(',', from);
            if (end < 0) {
                end = s.length();
            }
            try {
                r[k] = Integer.parseInt(s.substring(from, end).trim());
            } catch (NumberFormatException e) {
                r[k] = 0;
            }
            from = end + 1;
        }
        return r;
    }
}
