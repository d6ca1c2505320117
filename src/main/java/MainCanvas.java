/*
 * Drives every menu of the game on one canvas. Each show method builds a ListMenu, stores it in
 * the shared screens array under its screen id and sets screenId, and this canvas's paint and key
 * methods then forward to screens[screenId]. Choices come back through handleCommand as a menu id
 * plus an item id, and most branches clear and drop the current ListMenu before the next one is
 * built. Play is handed to GameSession and scores to HighScores, while slot labels, settings and
 * the quick save go to midlet records. The constructor must finish before any menu is shown, since
 * menus read the strings, images and gameSession it sets up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MainCanvas extends ScreenCanvas {

    /**
     * Sets the defaults first and then calls loadSettings, so a stored Settings record overrides
     * the sound flags and difficulty. A missing or empty record leaves difficulty 1 with all sound
     * on. Each advanceProgress call marks one finished loading stage on the splash screen.
     */
    MainCanvas() {
        difficulty = 1;
        instance = this;
        SplashCanvas.advanceProgress();
        SoundEffects.enabled = true;
        SoundEffects.sfxOn = true;
        SoundEffects.titleOn = true;

        NameEntry.createInstance();
        loadSettings();
        SplashCanvas.advanceProgress();

        bgTexture = GameMidlet.loadImage("bg_image");

        titleImage = GameMidlet.loadImage("uptitle");

        // selectedLanguage is still unset at this point. It changes only when a language is picked
        // in the language menu, and saveSettings does not write it.
        Localization.setLocale(selectedLanguage);
        strings = Localization.loadStrings("menu");
        SplashCanvas.advanceProgress();

        // The session is created before any menu is built, because showMainMenu and handleCommand
        // read gameSession.gameState.
        gameSession = new GameSession(this);
        highScores = HighScores.load();
        SplashCanvas.advanceProgress();
    }

    /**
     * Routes a choice: menuId is the id of the screen that produced it and action is the item id
     * passed to addItem when that menu was built. The two only make sense together; for example,
     * action 2 means Continue on menu 0 but the world score download on menu 4. Branches that
     * leave a screen clear it and null its slot before a show method fills screenId again.
     */
    void handleCommand(int menuId, int action) {
        if (menuId == 0) {
            if (action == 1) {
                screens[screenId].clear();
                screens[screenId] = null;
                showVillageMenu();
            } else if (action == 2) {
                screens[screenId].clear();
                screens[screenId] = null;
                // Continue resumes the running session as it is when gameState is 1. In any other
                // state it first restores the quick save record.
                if (gameSession.gameState != 1) {
                    gameSession.loadGame("quicksave");
                }
                GameMidlet.instance.showScreen(gameSession);
            } else if (action == 3) {
                screens[screenId].clear();
                screens[screenId] = null;
                showHighScoresMenu();
            } else if (action == 4) {
                screens[screenId].clear();
                screens[screenId] = null;
                showHelp(3);
            } else if (action == 5) {
                screens[screenId].clear();
                screens[screenId] = null;
                showSettingsMenu();
            } else if (action == 6) {
                screens[screenId].clear();
                screens[screenId] = null;
                showAbout();
            } else if (action == 7) {
                // Exit is confirmed on a separate Form, so the main menu slot is left in place. OK
                // saves everything through saveAll before exiting, and any other command rebuilds
                // the main menu.
                Form exitConfirm = new Form(strings[7] + "?");
                exitConfirm.append(strings[74]);
                exitConfirm.setCommandListener(new CommandListener() {
                    public void commandAction(Command cmd, Displayable disp) {
                        if (cmd.getCommandType() == Command.OK) {
                            saveAll();
                            GameMidlet.exit();
                        } else {
                            showMainMenu();
                        }
                    }
                });
                exitConfirm.addCommand(new Command(strings[75], Command.OK, 1));
                exitConfirm.addCommand(new Command(strings[76], Command.CANCEL, 2));
                GameMidlet.instance.showScreen(exitConfirm);
            } else if (action == 8) {
                // The debug item exists only while debugMode is on. It shows the static message
                // text without clearing the main menu first.
                showDebugLog();
            } else if (action == 9) {
                screens[screenId].clear();
                screens[screenId] = null;
                showLoadMenu();
            } else if (action == 15) {
                screens[screenId].clear();
                screens[screenId] = null;
                showSaveMenu();
            }
        } else if (menuId == 7) {
            screens[screenId].clear();
            screens[screenId] = null;
            if (action >= 10) {
                gameSession.loadGame("game" + (action - 10));
                gameSession.queueEvent(strings[35], -1, -1);
                GameMidlet.instance.showScreen(gameSession);
            } else {
                showMainMenu();
            }
        } else if (menuId == 8) {
            screens[screenId].clear();
            screens[screenId] = null;
            // Save items carry ids from 16 upward, so item 17 writes record "game1".
            if (action >= 16) {
                // Writes the game to the slot's record; the message tells whether that worked.
                if (GameSession.saveGame("game" + (action - 16))) {
                    gameSession.queueEvent(strings[34], -1, -1);
                } else {
                    gameSession.queueEvent(strings[77], -1, -1);
                }
                // Updates the slot label list with the session's status text. A slot index inside
                // the list overwrites that label. A higher index appends one label at the new last
                // position, for example at index 2 when two labels exist.
                String[] gameNames = loadGameNames();
                if (action - 16 >= gameNames.length) {
                    String[] extended = new String[gameNames.length + 1];
                    for (int i = 0; i < gameNames.length; i++) {
                        extended[i] = gameNames[i];
                    }
                    extended[extended.length - 1] = gameSession.describeStatus();
                    saveGameNames(extended);
                } else {
                    gameNames[action - 16] = gameSession.describeStatus();
                    saveGameNames(gameNames);
                }
                GameMidlet.instance.showScreen(gameSession);
            } else {
                showMainMenu();
            }
        } else if (menuId == 9) {
            screens[screenId].clear();
            screens[screenId] = null;
            if (action >= 10) {
                // Village items use ids 11 to 30, so item 11 starts level 1 and item 30 starts
                // level 20.
                gameSession.newGame(action - 10, difficulty);
                GameMidlet.instance.showScreen(gameSession);
            } else {
                showMainMenu();
            }
        } else if (menuId == 2) {
            screens[screenId].clear();
            screens[screenId] = null;
            // Difficulty items 10 to 13 set difficulty 0 to 3. The value stays in memory until
            // saveSettings writes it.
            if (action >= 10) {
                difficulty = action - 10;
                showSettingsMenu();
            } else {
                showSettingsMenu();
            }
        } else if (menuId == 10) {
            // Items 1 and 2 flip a sound flag and relabel the same item in place, so the settings
            // menu stays open. Item 3, the back item, falls to default and, like any unlisted id,
            // returns to the main menu.
            switch (action) {
                case 1:
                    SoundEffects.enabled = !SoundEffects.enabled;
                    if (SoundEffects.enabled) {
                        screens[screenId].updateItem(strings[19] + " " + strings[20], 1);
                    } else {
                        screens[screenId].updateItem(strings[19] + " " + strings[21], 1);
                    }
                    repaint();
                    break;
                case 2:
                    SoundEffects.titleOn = !SoundEffects.titleOn;
                    if (SoundEffects.titleOn) {
                        screens[screenId].updateItem(strings[27] + " " + strings[20], 2);
                    } else {
                        screens[screenId].updateItem(strings[27] + " " + strings[21], 2);
                    }
                    repaint();
                    break;
                case 4:
                    screens[screenId].clear();
                    screens[screenId] = null;
                    showDifficultyMenu();
                    break;
                case 5:
                    screens[screenId].clear();
                    screens[screenId] = null;
                    showLanguageMenu();
                    break;
                default:
                    screens[screenId].clear();
                    screens[screenId] = null;
                    showMainMenu();
            }
        } else if (menuId == 4) {
            screens[screenId].clear();
            screens[screenId] = null;
            switch (action) {
                case 1:
                    showLocalScores();
                    break;
                case 2:
                    // The wait message goes up before the request starts, so a fast answer is
                    // not overwritten by it.
                    showWaitMessage();
                    highScores.startDownload();
                    break;
                case 3:
                    showMainMenu();
                    break;
                case 4:
                    // Submitting is offered only once. If entry 0 is already sent, the error
                    // text is shown instead.
                    if (highScores.uploaded[0]) {
                        showErrorMessage();
                    } else {
                        showWaitMessage();
                        highScores.startUpload();
                    }
                    break;
            }
        } else if (menuId == 12) {
            screens[screenId].clear();
            screens[screenId] = null;
            // The action is an index into localeCodes, matching the item ids 0..languageCount-1 from
            // showLanguageMenu. Strings are reloaded only when the locale actually changes.
            if (!Localization.currentLocale.equals(Localization.localeCodes[action])) {
                Localization.setLocale(Localization.localeCodes[action]);
                strings = Localization.loadStrings("menu");
                gameSession.loadTexts();
                selectedLanguage = Localization.localeCodes[action];
            }
            showSettingsMenu();
        } else if (menuId == 6) {
            screens[screenId].clear();
            screens[screenId] = null;
            if (gameSession.paused) {
                gameSession.paused = false;
                GameMidlet.instance.showScreen(gameSession);
            } else {
                showHighScoresMenu();
            }
        } else if (menuId == 5) {
            screens[screenId].clear();
            screens[screenId] = null;
            showHighScoresMenu();
        } else if (menuId == 11) {
            screens[screenId].clear();
            screens[screenId] = null;
            // Both the info and the error message screens use id 11, so dismissing either one
            // calls cancel.
            highScores.cancel();
            showHighScoresMenu();
        } else if (menuId == 3) {
            screens[screenId].clear();
            screens[screenId] = null;
            if (action == 0) {
                showMainMenu();
            } else {
                showHelp(action);
            }
        } else if (menuId == 14 || menuId == 18) {
            screens[screenId].clear();
            screens[screenId] = null;
            showHelp(3);
        } else if (menuId == 15 || menuId == 16 || menuId == 17) {
            screens[screenId].clear();
            screens[screenId] = null;
            if (action == 0) {
                showHelp(menuId);
            } else {
                showHelp(action);
            }
        } else if (menuId == 1) {
            screens[screenId].clear();
            screens[screenId] = null;
            showMainMenu();
        }
    }

    /**
     * Writes the quick save, then the settings, then the high score table. It runs before exit
     * from the confirmation form.
     */
    void saveAll() {
        GameSession.quickSave();
        saveSettings();
        HighScores.save(highScores);
    }

    /**
     * A score that qualifies for the table leads to name entry. Otherwise the current table is
     * shown unchanged.
     */
    void offerScore(int score) {
        if (highScores.qualifies(score)) {
            GameMidlet.instance.showScreen(NameEntry.instance);
        } else {
            showLocalScores();
        }
    }

    /**
     * Lists the stored labels first with ids from 16 upward. It then pads with the placeholder
     * strings[47] until five slots are offered, and adds back with id 1. With five or more stored
     * labels, no placeholder is added.
     */
    private void showSaveMenu() {
        screenId = 8;
        screens[screenId] = new ListMenu(screenId, strings[33], titleImage, bgTexture, (byte) 1);
        String[] saves = loadGameNames();
        for (int i = 0; i < saves.length; i++) {
            screens[screenId].addItem(saves[i], 16 + i);
        }
        for (int i = saves.length; i < 5; i++) {
            screens[screenId].addItem(strings[47], 16 + i);
        }
        screens[screenId].addItem(strings[8], 1);
        showScreen(screens[screenId]);
    }

    /**
     * Shown in place of a second submission when entry 0 of highScores.uploaded is already set.
     */
    private void showErrorMessage() {
        screenId = 11;
        screens[screenId] = new ListMenu(screenId, "", titleImage, bgTexture, (byte) 0);
        screens[screenId].wrapText(strings[42]);
        showScreen(screens[screenId]);
    }

    /**
     * Shown before a download or upload starts. Its id 11 means that leaving it cancels the
     * running request.
     */
    private void showWaitMessage() {
        screenId = 11;
        screens[screenId] = new ListMenu(screenId, "", titleImage, bgTexture, (byte) 0);
        screens[screenId].wrapText(strings[43]);
        showScreen(screens[screenId]);
    }

    /**
     * Only stored labels are listed, with ids from 10 upward, so with no GameNames record the menu
     * holds only the back item.
     */
    private void showLoadMenu() {
        screenId = 7;
        screens[screenId] = new ListMenu(screenId, strings[9], titleImage, bgTexture, (byte) 1);
        String[] saves = loadGameNames();
        for (int i = 0; i < saves.length; i++) {
            screens[screenId].addItem(saves[i], 10 + i);
        }
        screens[screenId].addItem(strings[8], 1);
        showScreen(screens[screenId]);
    }

    /**
     * The sound items appear only when SoundEffects reports sounds loaded or tones used, so ids 1
     * and 2 may be absent. The difficulty label is strings[38 + difficulty]; for example,
     * difficulty 2 shows strings[40].
     */
    private void showSettingsMenu() {
        screenId = 10;
        screens[screenId] = new ListMenu(screenId, strings[6], titleImage, bgTexture, (byte) 1);
        if (SoundEffects.soundsLoaded) {
            if (SoundEffects.enabled) {
                screens[screenId].addItem(strings[19] + " " + strings[20], 1);
            } else {
                screens[screenId].addItem(strings[19] + " " + strings[21], 1);
            }
        }
        if (SoundEffects.tonesUsed) {
            if (SoundEffects.titleOn) {
                screens[screenId].addItem(strings[27] + " " + strings[20], 2);
            } else {
                screens[screenId].addItem(strings[27] + " " + strings[21], 2);
            }
        }
        screens[screenId].addItem(strings[24] + ": " + strings[38 + difficulty], 4);
        screens[screenId].addItem(strings[46], 5);
        screens[screenId].addItem(strings[8], 3);
        showScreen(screens[screenId]);
    }

    /**
     * Item ids 1, 2, 4 and 3, in display order, match the cases of menu 4 in handleCommand.
     */
    private void showHighScoresMenu() {
        screenId = 4;
        screens[screenId] = new ListMenu(screenId, strings[3], titleImage, bgTexture, (byte) 1);
        screens[screenId].addItem(strings[11], 1);
        screens[screenId].addItem(strings[25], 2);
        screens[screenId].addItem(strings[28], 4);
        screens[screenId].addItem(strings[8], 3);
        showScreen(screens[screenId]);
    }

    /**
     * Item 10+i shows strings[38+i], the same label the settings menu uses for difficulty i.
     */
    private void showDifficultyMenu() {
        screenId = 2;
        screens[screenId] = new ListMenu(screenId, strings[24], titleImage, bgTexture, (byte) 1);
        for (int i = 0; i < 4; i++) {
            screens[screenId].addItem(strings[38 + i], 10 + i);
        }
        showScreen(screens[screenId]);
    }

    /**
     * Item i shows languageNames[i] and, when chosen, selects localeCodes[i], so the two arrays
     * are read in the same order.
     */
    private void showLanguageMenu() {
        screenId = 12;
        screens[screenId] = new ListMenu(screenId, strings[46], titleImage, bgTexture, (byte) 1);
        for (int i = 0; i < Localization.languageCount; i++) {
            screens[screenId].addItem(Localization.languageNames[i], i);
        }
        showScreen(screens[screenId]);
    }

    /**
     * Unless gameState is 3, Continue (2) and Save (15) are offered. In state 3, only Continue
     * appears, and only when a quick save record exists. Load is added once if any of the records
     * game0 to game2 exists, and the break keeps it from being added twice.
     */
    void showMainMenu() {
        screenId = 0;
        screens[screenId] = new ListMenu(screenId, strings[8], titleImage, bgTexture, (byte) 1);
        if (gameSession.gameState != 3) {
            screens[screenId].addItem(strings[2], 2);
            screens[screenId].addItem(strings[33], 15);
        } else if (GameMidlet.readRecord("quicksave") != null) {
            screens[screenId].addItem(strings[2], 2);
        }
        screens[screenId].addItem(strings[0], 1);
        for (int i = 0; i < 3; i++) {
            if (GameMidlet.readRecord("game" + i) != null) {
                screens[screenId].addItem(strings[9], 9);
                break;
            }
        }
        screens[screenId].addItem(strings[3], 3);
        screens[screenId].addItem(strings[5], 4);
        screens[screenId].addItem(strings[6], 5);
        screens[screenId].addItem(strings[23], 6);
        screens[screenId].addItem(strings[7], 7);
        if (debugMode) {
            screens[screenId].addItem("Debug", 8);
        }
        showScreen(screens[screenId]);
    }

    /**
     * Builds one text of ten entries, each name and each score on its own line, and hands it to
     * wrapText.
     */
    void showLocalScores() {
        screenId = 6;
        screens[screenId] = new ListMenu(screenId, strings[3], titleImage, bgTexture, (byte) 2);
        String text = "";
        for (int i = 0; i < 10; i++) {
            text = text + highScores.getName(i) + "\n" + highScores.getScore(i) + "\n";
        }
        screens[screenId].wrapText(text);
        showScreen(screens[screenId]);
    }

    /**
     * Shows the label strings[45] followed by the server reply stored in
     * highScores.uploadResponse.
     */
    void showUploadReply() {
        screenId = 5;
        screens[screenId] = new ListMenu(screenId, strings[28], titleImage, bgTexture, (byte) 0);
        screens[screenId].wrapText(strings[45] + " " + highScores.uploadResponse);
        showScreen(screens[screenId]);
    }

    /**
     * Shows the static message text on a screen with id 5, so dismissing it leads to the high
     * scores menu.
     */
    void showDebugLog() {
        screenId = 5;
        screens[screenId] = new ListMenu(screenId, "", titleImage, bgTexture, (byte) 0);
        screens[screenId].wrapText(message);
        showScreen(screens[screenId]);
    }

    /**
     * Shows the label strings[44] followed by the failure text kept in highScores.errorMessage.
     */
    void showConnectionError() {
        screenId = 5;
        screens[screenId] = new ListMenu(screenId, "", titleImage, bgTexture, (byte) 0);
        screens[screenId].wrapText(strings[44] + " " + highScores.errorMessage);
        showScreen(screens[screenId]);
    }

    /**
     * Shows whatever text highScores.getDownloadedData returns, wrapped to the screen.
     */
    void showWorldScores() {
        screenId = 5;
        screens[screenId] = new ListMenu(screenId, strings[25], titleImage, bgTexture, (byte) 2);
        screens[screenId].wrapText(highScores.getDownloadedData());
        showScreen(screens[screenId]);
    }

    /**
     * Drawing goes through paint, which reads screens[screenId], so callers set screenId and fill
     * that slot before calling. serviceRepaints makes the new menu paint before this returns.
     */
    void showScreen(ListMenu menu) {
        GameMidlet.instance.showScreen(this);
        repaint();
        serviceRepaints();
    }

    /**
     * The About text joins several strings with the version read from the MIDlet-Version
     * application property.
     */
    private void showAbout() {
        screenId = 1;
        screens[screenId] = new ListMenu(screenId, strings[23], titleImage, bgTexture, (byte) 0);
        screens[screenId].wrapText(strings[29] + '\n' + strings[30] + "\n " + GameMidlet.instance.getAppProperty("MIDlet-Version") + '\n' + strings[31] + "\n Sample Games" + '\n' + strings[72] + '\n' + strings[73]);
        showScreen(screens[screenId]);
    }

    /**
     * Level labels come from strings[52] to strings[71]. The back item 1 returns to the main menu.
     */
    private void showVillageMenu() {
        screenId = 9;
        screens[screenId] = new ListMenu(screenId, strings[36], titleImage, bgTexture, (byte) 1);
        for (int i = 0; i < 20; i++) {
            screens[screenId].addItem(strings[52 + i], 11 + i);
        }
        screens[screenId].addItem(strings[8], 1);
        showScreen(screens[screenId]);
    }

    /**
     * Builds a help screen for a topic id. Id 3 is the help index, and 14 and 18 are text screens.
     * Ids 15 to 17 are lists whose items carry 100, 200 or 300 plus the entry index, and those ids
     * open detail texts from GameSession text groups.
     */
    private void showHelp(int topicId) {
        System.out.println("shohelp " + topicId);
        if (topicId == 3) {
            screenId = 3;
            screens[screenId] = new ListMenu(screenId, strings[5], titleImage, bgTexture, (byte) 1);
            for (int i = 0; i < 4; i++) {
                screens[screenId].addItem(strings[48 + i], 14 + i);
            }
            screens[screenId].addItem(strings[78], 18);
            screens[screenId].addItem(strings[22], 0);
        } else if (topicId == 14) {
            screenId = 14;
            screens[screenId] = new ListMenu(screenId, strings[48], titleImage, bgTexture, (byte) 0);
            screens[screenId].wrapText(strings[14] + "\n\n" + strings[15] + "\n" + strings[16] + "\n" + strings[17]);
        } else if (topicId == 15) {
            screenId = 15;
            screens[screenId] = new ListMenu(screenId, strings[49], titleImage, bgTexture, (byte) 1);
            // List 15 shows the first 14 names of text group 1. A detail id 1xx takes its title
            // from group 1 and its text from group 4 at the same index.
            String[] names = GameSession.textGroup(1);
            for (int i = 0; i < 14; i++) {
                screens[screenId].addItem(names[i], 100 + i);
            }
            screens[screenId].addItem(strings[22], 3);
        } else if (topicId == 16) {
            screenId = 16;
            screens[screenId] = new ListMenu(screenId, strings[50], titleImage, bgTexture, (byte) 1);
            // Lists 16 and 17 split the first 20 names of group 0. Entries 0 to 9 go here with ids
            // from 200 upward, and entries 10 to 19 go to list 17 with ids from 300 upward.
            String[] names = GameSession.textGroup(0);
            for (int i = 0; i < 10; i++) {
                screens[screenId].addItem(names[i], 200 + i);
            }
            screens[screenId].addItem(strings[22], 3);
        } else if (topicId == 17) {
            screenId = 17;
            screens[screenId] = new ListMenu(screenId, strings[51], titleImage, bgTexture, (byte) 1);
            String[] names = GameSession.textGroup(0);
            for (int i = 0; i < 10; i++) {
                screens[screenId].addItem(names[i + 10], 300 + i);
            }
            screens[screenId].addItem(strings[22], 3);
        } else if (topicId >= 100 && topicId < 200) {
            screenId = 15;
            screens[screenId] = new ListMenu(screenId, GameSession.textGroup(1)[topicId - 100], titleImage, bgTexture, (byte) 0);
            screens[screenId].wrapText(GameSession.textGroup(4)[topicId - 100]);
        } else if (topicId >= 200 && topicId < 300) {
            screenId = 16;
            screens[screenId] = new ListMenu(screenId, GameSession.textGroup(0)[topicId - 200], titleImage, bgTexture, (byte) 0);
            screens[screenId].wrapText(GameSession.textGroup(5)[topicId - 200]);
        } else if (topicId >= 300 && topicId < 400) {
            screenId = 17;
            // Titles for this group start at entry 10 of the shared name list
            screens[screenId] = new ListMenu(screenId, GameSession.textGroup(0)[topicId - 290], titleImage, bgTexture, (byte) 0);
            screens[screenId].wrapText(GameSession.textGroup(6)[topicId - 300]);
        } else if (topicId == 18) {
            System.out.println("shokeyhelp ");
            screenId = 18;
            screens[screenId] = new ListMenu(screenId, strings[79], titleImage, bgTexture, (byte) 0);
            screens[screenId].wrapText(strings[80]);
        }
        showScreen(screens[screenId]);
    }

    /**
     * Each key that matches the next code entry advances cheatIndex. On a mismatch, the index
     * restarts at 1 if the key equals the first entry and at 0 otherwise; keys 1, 9, 1 leave it at
     * 1. The key is then passed to the current menu, which after a toggle is the newly built main
     * menu.
     */
    public void keyPressed(int keyCode) {
        // Typing the full cheat sequence toggles the debug entry in the main menu
        if (keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                debugMode = !debugMode;
                showMainMenu();
            }
        } else {
            if (keyCode == cheatCode[0]) {
                cheatIndex = 1;
            } else {
                cheatIndex = 0;
            }
        }
        if (screens[screenId] != null) {
            screens[screenId].handleKey(keyCode);
        }
    }

    /**
     * Held keys go to onKey rather than handleKey, and they never advance the cheat sequence.
     */
    public void keyRepeated(int keyCode) {
        if (screens[screenId] != null) {
            screens[screenId].onKey(keyCode);
        }
    }

    public void paint(Graphics g) {
        if (screens[screenId] != null) {
            screens[screenId].drawMenu(g);
        }
    }

    /**
     * Record layout is an int count followed by one writeUTF string per slot label, and
     * loadGameNames reads the same order. Any exception is swallowed.
     */
    private void saveGameNames(String[] names) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(names.length);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
            }
            out.close();
            baos.close();
            GameMidlet.writeRecord("GameNames", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * A missing record or any read error yields an empty array. The load menu then shows no slots,
     * and the save menu shows only placeholders.
     */
    private String[] loadGameNames() {
        try {
            byte[] data = GameMidlet.readRecord("GameNames");
            if (data == null) {
                return new String[0];
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bais);
            String[] names = new String[in.readInt()];
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
            }
            return names;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Layout is the sound flag, then the title flag, then difficulty as one byte, and loadSettings
     * reads them in the same order.
     */
    private void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        try {
            out.writeBoolean(SoundEffects.enabled);
            out.writeBoolean(SoundEffects.titleOn);
            out.writeByte(difficulty);
            out.close();
        } catch (Exception e) {
        }
        GameMidlet.writeRecord("Settings", baos.toByteArray());
    }

    /**
     * Returns early on a missing or empty record so the constructor defaults remain. A short
     * record fails part way and keeps the values already read.
     */
    private void loadSettings() {
        byte[] data = GameMidlet.readRecord("Settings");
        if (data == null || data.length == 0) {
            return;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bais);
        try {
            SoundEffects.enabled = in.readBoolean();
            SoundEffects.titleOn = in.readBoolean();
            difficulty = in.readByte();
            in.close();
        } catch (Exception e) {
        }
    }

    protected void sizeChanged(int w, int h) {
        // The resize applies to the static ListMenu state, but only when a screen is currently
        // present.
        if (screens[screenId] != null) {
            ListMenu.setScreenSize(w, h);
        }
    }
    /**
     * Indexed by screen id from 0 to 18. Several screens share ids 5, 11, 15, 16 and 17, so they
     * replace each other in one slot.
     */
    private static ListMenu[] screens = new ListMenu[19];
    private String selectedLanguage = null;
    /**
     * The id of the shown screen, read by paint, the key handlers and handleCommand.
     */
    private static int screenId;
    GameSession gameSession;
    private Image bgTexture;
    private Image titleImage;
    String[] strings;
    HighScores highScores;
    private static boolean debugMode = false;
    /**
     * Text shown by showDebugLog. It is static and package-visible.
     */
    static String message = "";
    /**
     * Ranges 0 to 3 through the difficulty menu. It is persisted as one byte by saveSettings.
     */
    private int difficulty;
    /**
     * Key codes that keyPressed matches in order.
     */
    private static final int[] cheatCode = {'1', '9', '3', '7', '1', '9'};
    /**
     * Index of the next expected entry in cheatCode.
     */
    private static int cheatIndex;
    /**
     * Set in the constructor to the canvas being built.
     */
    static MainCanvas instance;
}
