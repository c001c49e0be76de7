/*
 * Runs the main menu and the three pages reachable from it (high scores, about and rules) as one
 * scene whose state field picks what render draws and how onKeyPress reacts. Key presses change
 * the state, the selection or the exit dialog, and set clearPending or repaintPending, which make
 * the next render fill the screen white before drawing. onTimer alternates the highlighted button
 * image while the menu is shown, so the selected item blinks. Choosing the first item hands the
 * canvas to the SlotMachineScreen built in the constructor, and confirming the exit dialog cancels
 * the canvas tasks.
 */
package unnamed;

import engine.BitmapFont;
import engine.GameCanvas;
import engine.GameScene;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MainMenuScreen implements GameScene {

    private String[] items = new String[AssetStore.splitList("PLAY GAME¬HIGH SCORES¬ABOUT¬RULES¬EXIT").length];
    private int centerX;
    private int rankX;
    private int nameX;
    private int scoreX;
    /**
     * Index into items of the highlighted menu entry, 0 to 4.
     */
    private int selectedIndex;
    /**
     * Option highlighted in the exit dialog: 0 is Yes, 1 is No.
     */
    private int confirmSelection;
    /**
     * 0 menu, 1 high scores, 2 about, 3 rules; read by render, onKeyPress and onTimer.
     */
    private int state;
    /**
     * Either flag makes the next render paint the screen white first; render clears both at its
     * end.
     */
    private boolean clearPending;
    private boolean repaintPending;
    private boolean showingExitDialog;
    private GameCanvas display;
    private AssetStore assets;
    /**
     * Built once with this menu as an argument, so the same game screen object is used each time
     * PLAY GAME is chosen.
     */
    private SlotMachineScreen gameScreen;
    private Image selectorImage;
    /**
     * 0 or 1, the phase of the selector blink driven by onTimer.
     */
    private int blinkFrame;

    MainMenuScreen(GameCanvas display, AssetStore assets) {
        this.display = display;
        this.assets = assets;
        this.centerX = display.screenWidth / 2;
        this.gameScreen = new SlotMachineScreen(display, assets, this);
        this.selectorImage = assets.buttons2;
        this.blinkFrame = 0;
        this.rankX = 20;
        this.nameX = 25;
        // Score column x: on a 176-pixel-wide screen 176*7/9 is 136 in integer math, so the column
        // sits at 143.
        this.scoreX = display.screenWidth * 7 / 9 + 7;
        display.addTask(this, 50, 500);
        this.items = AssetStore.splitList("PLAY GAME¬HIGH SCORES¬ABOUT¬RULES¬EXIT");
    }

    /**
     * Back action: from the menu it cancels the canvas tasks; from any page it returns to the
     * menu, putting the highlight on HIGH SCORES when leaving the score table.
     */
    private void activate() {
        this.clearPending = true;
        if (state == 0) {
            this.display.cancelTasks();
        } else {
            if (state == 1) {
                selectedIndex = 1;
            }

            System.gc();
            state = 0;
            repaintPending = true;
        }
    }

    public final boolean onKeyPress(int keyCode) {
        boolean handled = true;
        // While the exit dialog is up it takes every key, so menu navigation is frozen.
        if (showingExitDialog) {
            // -81 moves the dialog highlight to No and -84 back to Yes, clamped at both ends.
            if (keyCode == -81) {
                confirmSelection = Math.min(confirmSelection + 1, 1);
            } else if (keyCode == -84) {
                confirmSelection = Math.max(confirmSelection - 1, 0);
            } else if (keyCode == -82) {
                showingExitDialog = false;
                if (confirmSelection == 0) {
                    display.cancelTasks();
                }

                repaintPending = true;
            }
        } else if (keyCode == -85) {
            this.activate();
        } else {
            switch (state) {
                case 0:
                    switch (keyCode) {
                        // -84 moves the highlight up, wrapping from the first item to the last.
                        case -84:
                            if (this.selectedIndex > 0) {
                                --this.selectedIndex;
                            } else {
                                this.selectedIndex = this.items.length - 1;
                            }
                            break;
                        case -82:
                            this.repaintPending = true;
                            if (this.state == 0) {
                                switch (this.selectedIndex) {
                                    case 0:
                                        this.display.setScene(this.gameScreen, false);
                                        break;
                                    case 1:
                                        this.state = 1;
                                        break;
                                    case 2:
                                        this.state = 2;
                                        break;
                                    case 3:
                                        this.state = 3;
                                        break;
                                    case 4:
                                        // The exit dialog always opens with Yes highlighted.
                                        this.confirmSelection = 0;
                                        this.showingExitDialog = true;
                                }
                            } else if (this.selectedIndex == 0) {
                                this.clearPending = true;
                            } else {
                                this.activate();
                            }
                            break;
                        case -81:
                            // In the menu state this reduces to: wrap to 0 from the last item,
                            // else move down one. Example: from 4 it goes to 0, from 0 to 1.
                            if (this.selectedIndex != 0 && (this.state != 0 || this.selectedIndex >= this.items.length - 1)) {
                                this.selectedIndex = 0;
                            } else {
                                ++this.selectedIndex;
                            }
                            break;
                        default:
                            // Unrecognised keys in the menu report false; every key on the pages
                            // and in the dialog reports true.
                            handled = false;
                    }
                    break;
                // Any key leaves the high-score table for the menu.
                case 1:
                    this.clearPending = true;
                    this.state = 0;
                    break;
                // Any key leaves about or rules.
                case 2:
                case 3:
                    this.repaintPending = true;
                    this.state = 0;
            }

        }
        return handled;
    }

    public final void attach(GameCanvas canvas) {
    }

    public final void start() {
        this.clearPending = true;
    }

    public final void stop() {
        this.clearPending = true;
    }

    private void drawLogo(Graphics g) {
        g.drawImage(assets.logo, display.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    public final void render(Graphics g) {
        // Both flags lead to the same white fill; with neither set the new frame is drawn over the
        // previous one.
        if (clearPending) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, display.screenWidth, display.screenHeight);
        } else if (repaintPending) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, display.screenWidth, display.screenHeight);
        }

        Image buttonImage;
        switch (state) {
            case 0:
                drawLogo(g);

                // Buttons stack 28 pixels apart from y=60, five items reaching y=172, with each
                // label 3 pixels below its button's top.
                for (int index = 0; index < items.length; ++index) {
                    if (index == selectedIndex) {
                        buttonImage = selectorImage;
                    } else {
                        buttonImage = assets.buttons0;
                    }

                    g.drawImage(buttonImage, display.screenWidth / 2, 60 + index * 28, Graphics.TOP | Graphics.HCENTER);
                    assets.fontMenu.drawText(g, items[index], centerX, 63 + index * 28, false);
                }

                break;
            case 1:
                drawLogo(g);
                assets.fontContentBold.drawText(g, "Player", nameX, 50, true);
                assets.fontContentBold.drawText(g, "Score", scoreX, 50, false);

                // One 12-pixel row per table entry from y=63; ten rows end at y=171, above the
                // footer text at 185.
                for (int i = 0; i < assets.scores.length; ++i) {
                    assets.fontContent.drawAligned(g, "" + (i + 1), rankX, 63 + i * 12, 1, false);
                    assets.fontContent.drawText(g, assets.playerNames[i], nameX, 63 + i * 12, true);
                    assets.fontContent.drawText(g, "$" + AssetStore.formatWithCommas(assets.scores[i]), scoreX, 63 + i * 12, false);
                }

                assets.fontContentBold.drawText(g, " Press OK to exit", centerX, 185, false);
                break;
            case 2:
                drawLogo(g);
                assets.fontContentBold.drawText(g, "ABOUT", display.screenWidth / 2, 60, false);
                display.drawText(assets.aboutText, assets.fontContent, 176, 0, 75, false);
                break;
            case 3:
                drawLogo(g);
                g.drawImage(assets.helpImage, 0, 30, Graphics.TOP | Graphics.LEFT);
                display.drawText("Press any key to exit", assets.fontContentBold, 176, 0, 185, false);
                break;
        }
        // Drawn last so the dialog covers whichever page is underneath.
        if (showingExitDialog) {
            drawDialog(g, "Confirm", "Are you sure you want to exit?", 0, new String[]{"Yes", "No"}, confirmSelection);
        }

        repaintPending = false;
        clearPending = false;
    }

    /**
     * Centres a box sized to the wrapped body and the option count. Example: two body lines and
     * two options give 50 + 20 + 26 + 4 = 100 pixels, so on a 208-pixel-high screen the box starts
     * at y=54. Returns the box's bottom edge.
     */
    private int drawDialog(Graphics g, String title, String body, int titleColor, String[] options, int selectedIndex) {
        g.setClip(0, 0, display.screenWidth, display.screenHeight);
        // Wrap width screenWidth-28 matches the 14-pixel margins the lines and the option bars are
        // drawn with.
        Vector lines = GameCanvas.wrapText(body, assets.fontTextBold, display.screenWidth - 28);
        int height = 50 + lines.size() * 10;
        if (options.length > 0) {
            height += options.length * 13 + 4;
        }

        int y = (display.screenHeight - height) / 2;
        // Three rounded rectangles, each 2 pixels inside the last, give an outline around a
        // lighter band and a darker panel.
        g.setColor(0);
        g.fillRoundRect(8, y - 2, display.screenWidth - 20 + 5, height + 4, 15, 15);
        g.setColor(0x553A37);
        g.fillRoundRect(10, y, display.screenWidth - 20 + 1, height, 15, 15);
        g.setColor(0x2B0D07);
        g.fillRoundRect(12, y + 2, display.screenWidth - 20 - 3, height - 4, 15, 15);
        assets.fontTextBold.drawText(g, title, display.screenWidth / 2, y + 6, false);
        display.drawLines(lines, assets.fontTextBold, display.screenWidth - 28, 14, y + 20, false);

        for (int i = 0; i < options.length; ++i) {
            // Options sit 13 pixels apart, counted up from the bottom of the box and offset by the
            // font's line height.
            int optionY = y + height - 30 - (options.length - i) * 13 + assets.fontTextBold.getLineHeight();
            // The selected option gets an orange bar and the selected font.
            if (i == selectedIndex) {
                g.setColor(0xE74F25);
                g.fillRect(14, optionY - 3, display.screenWidth - 28, 12);
            }

            BitmapFont font;
            if (i == selectedIndex) {
                font = assets.fontTextBoldSelected;
            } else {
                font = assets.fontTextBold;
            }

            font.drawText(g, options[i], display.screenWidth / 2, optionY - 2, false);
        }

        return y + height;
    }

    /**
     * Alternates the selector between buttons2 and buttons1 on each tick while the menu is shown,
     * returning true there and false on the pages.
     */
    public final boolean onTimer(int timerId) {
        switch (state) {
            case 0:
                if (blinkFrame == 1) {
                    selectorImage = assets.buttons2;
                    blinkFrame = 0;
                } else if (blinkFrame == 0) {
                    selectorImage = assets.buttons1;
                    blinkFrame = 1;
                }

                return true;
            default:
                return false;
        }
    }
}
