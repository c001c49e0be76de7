/*
 * Runs a three-reel slot machine as a state machine driven by onKeyPress and onTimer, while render
 * draws whatever the current state shows. start loads the balance from the stored fund and places
 * random symbols. Bets move money from balance into currentBet. A spin then passes through a stake
 * ramp (timer 40) and reel ticks (timer 10), ending in a win count-up (timer 20) or a game-over
 * pause (timer 30), each registered with the canvas and cancelled by the state that uses it. The
 * state field and inputAllowed are shared by key and timer handling and decide which input counts.
 * Leaving saves the balance plus any unspun stake as the fund through AssetStore; losing
 * everything saves zero.
 */
package unnamed;

import engine.GameCanvas;
import engine.GameScene;
import engine.MultiTapInput;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlotMachineScreen implements GameScene{
	private GameCanvas canvas;
	private AssetStore dataStore;
	private Random	random;
	private MainMenuScreen	mainMenu;
	private Image[] reelFrames;
	private Image[]	icons;
	private String[]	actionLabels ={"Exit","Bet 1"," Max","Spin"};
	private String[]	confirmLabels	={"YES","NO"};
	private String[]	okLabels={"OK"};
	private int	balance;
	private int	currentBet;
	private int	winnings;
	/**
	 * Scene state: 0 playing, 1 reels spinning, 2 win count-up, 3 game over dialog, 4 help, 5 exit
	 * confirm, 6 high-score name entry, 7 pause before game over; render and both handlers switch
	 * on it.
	 */
	private int	state;
	/**
	 * Counts buttons from the right, so 0 is Spin, 1 Max, 2 Bet 1 and 3 Exit, the reverse of
	 * actionLabels order.
	 */
	private int	selectedButton;
	/**
	 * Option highlighted by drawDialog, which compares each option index to it; in the exit dialog
	 * 0 is YES and 1 is NO.
	 */
	private int	cursor;
	/**
	 * Index 0 to 5 into icons of the symbol each reel rests on; the paytable in onTimer reads
	 * these three values.
	 */
	private int	leftReel;
	private int	middleReel;
	private int	rightReel;
	/**
	 * False while a reel spins, so drawReels shows its blur frame instead of its symbols.
	 */
	private boolean	leftStopped;
	private boolean	middleStopped;
	private boolean	rightStopped;
	private Image	leftImage;
	/**
	 * Index into reelFrames cycled while spinning; it is wrapped back to 0 before use once it
	 * passes the last frame.
	 */
	private int	leftFrame;
	private Image	middleImage;
	private int	middleFrame;
	private Image	rightImage;
	private int	rightFrame;
	/**
	 * Ticks each reel has animated this spin; the reels settle after 10, 20 and 30 ticks, so they
	 * stop from left to right.
	 */
	private int leftSpinSteps;
	private int middleSpinSteps;
	private int rightSpinSteps;
	/**
	 * Payout still to be counted into balance, one unit per timer-20 tick.
	 */
	private int pendingWin;
	/**
	 * Target stake for the timer-40 ramp, set from the bet volume passed to beginSpin.
	 */
	private int	maxBet;
	/**
	 * Redrawn as 1 or 2 on every reel tick; when it is 2 a settling reel may keep a rolled 0,
	 * otherwise that 0 is rerolled.
	 */
	private int rollMode = 0;
	private int spare = 0;
	/**
	 * True once Bet 1 has moved stake from balance into currentBet for the coming spin; false
	 * means currentBet still holds the last spin's spent stake.
	 */
	private boolean betPlaced;
	/**
	 * Cleared when a spin starts and set again once the reels' result is known, so keys in state 0
	 * are ignored during the stake ramp.
	 */
	private boolean inputAllowed = true;
	private MultiTapInput	nameInput;

	SlotMachineScreen(GameCanvas gameCanvas,AssetStore store, MainMenuScreen menu){
		canvas=gameCanvas;
		dataStore=store;
		random=new Random();
		mainMenu=menu;
		nameInput=new MultiTapInput(store.fontContent, 180, 8,false);
	}
	
	public final void attach(GameCanvas gameCanvas){
	}
	
	/**
	 * The balance is the stored fund when that is above 100, otherwise 100, so a fund of 40 starts
	 * at 100. Each reel gets a random blur frame and resting symbol, all reels count as stopped,
	 * and the selection starts on Bet 1.
	 */
	public final void start(){
		currentBet=0;
		selectedButton=2;
		icons = new Image[]{dataStore.digit1,dataStore.digit2,dataStore.digit3,dataStore.digit4,dataStore.digit5,dataStore.digit6};
		reelFrames = new Image[]{dataStore.spin1,dataStore.spin2,dataStore.spin3};
		if( dataStore.fund > 100 ){
			balance = dataStore.fund;
		}
		else {
			balance = 100;
		}
		leftFrame = Math.abs(random.nextInt()) % 3;
		middleFrame = Math.abs(random.nextInt()) % 3;
		rightFrame = Math.abs(random.nextInt()) % 3;
		leftImage = reelFrames[leftFrame];
		middleImage = reelFrames[middleFrame];
		rightImage = reelFrames[rightFrame];
		leftStopped = true;
		middleStopped = true;
		rightStopped = true;
		leftReel = Math.abs(random.nextInt()) % 6;
		middleReel = Math.abs(random.nextInt()) % 6;
		rightReel = Math.abs(random.nextInt()) % 6;
		state = 0;
		resetRound();
	}

	/**
	 * Clears per-spin counters and cancels the reel tick task, so beginSpin drops the last round's
	 * winnings display and any leftover tick timer.
	 */
	private void resetRound() {
		winnings=0;leftSpinSteps=0;middleSpinSteps=0;rightSpinSteps=0;rollMode=0;cursor=0;pendingWin=0;
		canvas.cancelTask(10);
	}

	private void goToMenu() {
		canvas.setScene(mainMenu, false);
	}

	// keeps the balance as the fund, with a stake placed with Bet 1 and not yet spun given back, and goes to the menu
	private void leaveGame() {
		// With a placed stake the money goes back: balance 7 with a stake of 2 placed by Bet 1
		// saves 9.
		if(betPlaced == false){
			currentBet = 0; // the last spin's stake is spent
		}
		dataStore.fund = balance + currentBet;
		AssetStore.saveFund(balance + currentBet);
		goToMenu();
	}

	public final boolean onKeyPress(int key){
		// Runs before the switch, so the same press then falls into case 5, where it moves
		// nothing.
		if(key==-85 && inputAllowed && state != 2 && state != 7)state=5; // not while the reels spin or the win counts up
		switch(state){
		case 0: // Playing State
			// Ignores keys during the stake ramp, which runs in state 0 with input disabled.
			if(inputAllowed == false)return true;
			switch(key){
			case -83:
				if(selectedButton > 0){
					selectedButton--;
				}
				break;
			case -82:
				if(selectedButton == 0){
					// Spin needs a stake; after start currentBet is 0, so this does nothing until
					// a bet is made.
					if(currentBet > 0){
					inputAllowed = false; // disable input till spin stops
					if(betPlaced == false ){
						// Repeats the last stake: beginSpin takes 1 now and the timer-40 ramp adds
						// the rest, e.g. last bet 3 with balance 10 goes 1/9, 2/8, 3/7 and then
						// the reels start.
						beginSpin(true, currentBet); // just spin with whatever the bet is
					} else {
						betPlaced = false;
						// The stake was already taken by Bet 1 presses, so the reels start at
						// once.
						beginSpin(false, currentBet); // just go to spin state
					}
					}
				} else if(selectedButton == 1){
					inputAllowed = false;
					// Max aims for 3, or the whole balance if that is smaller. beginSpin reads
					// betPlaced before it is cleared below, so a stake already placed is kept and
					// topped up by the ramp rather than restarted at 1.
					beginSpin(true, Math.min(balance, 3));
					betPlaced = false;
					inputAllowed = false;
				} else if(selectedButton == 2){
					if(key == -82){
						if(betPlaced == false){
							currentBet = 0; // the last spin's stake is spent, a new bet starts from nothing
						}
						// Bet 1 cycles the stake: each press moves 1 from balance to currentBet,
						// and at a stake of 3 or an empty balance the stake returns to balance and
						// resets to 0; with balance 5 this goes 1/4, 2/3, 3/2, then 0/5.
						if(currentBet == 3 || balance == 0){
							// True whenever balance is 0, whatever the stake, so this refunds the
							// stake: from balance 2 the presses give 1/1, 2/0, then 0/2.
							if(currentBet == 3 && balance == 0 || currentBet != 3 && balance == 0){
								balance = currentBet;
								currentBet = 0;
							} else if(currentBet == 3 && balance != 0){
								balance += currentBet;
								currentBet = 0;
							}
						} else {
							currentBet += 1;
							balance -= 1;
						}
						betPlaced = true;
					}
				} else if(selectedButton == 3){
					// Exit first checks the high-score table: a balance above its last entry goes
					// to name entry, otherwise to the exit confirm.
					if(balance > dataStore.scores[dataStore.scores.length - 1] ){
						nameInput.setText("");
						state = 6;
					} else {
						cursor = 0;
						state = 5;
					}
						
				}
				break;
			case -80:
				// State is 0 inside this case, so the test reduces to selectedButton < 3, which
				// caps the index at Exit.
				if(selectedButton == 0 || state == 0 && selectedButton < 3)
					selectedButton++;
				break;
			case Canvas.KEY_NUM0:
				state = 4;
				break;
			default:
				// Unhandled keys report false to the caller; every other path returns true.
				return false;
			}
			break;
		case 4: // Help State
			// Any key closes help.
			state = 0;
			break;
		case 5: // Exit confirm
			if(key == -84 && cursor > 0){
				cursor--;
			}
			if(key == -81 && cursor < confirmLabels.length -1){
				cursor++;
			}
			if(key == -82){
				if(cursor == 0){
					leaveGame();
				} else {
					state = 0;
				}
			}
			break;
		case 3: // Game Over
			// Any key on the game over dialog leaves with the fund saved as 0.
			dataStore.fund = 0;
			AssetStore.saveFund(0);
			goToMenu();
			break;
	    case 6: // Name input
	    	if(key == -82){
	    		// A blank name is ignored and the dialog stays open; a valid name records the
	    		// score and then saves the fund through leaveGame.
	    		if(!nameInput.getText().trim().equals("")){
	    			dataStore.pushScore(balance,nameInput.getText().trim());
	    			leaveGame();
	    		}
	    	} else if(key == -85){
	    		goToMenu();
	    	} else {
	    		nameInput.pressKey(key);
	    	}
	    default:
	    	break;
		}
		return true;
	}
	
	public final void stop(){}
		
	/**
	 * setup true starts the stake ramp: with no placed bet the stake restarts at 1, taken from
	 * balance, and timer 40 raises it toward betVolume while state stays 0. setup false starts the
	 * reels at once in state 1. resetRound runs first, so winnings and step counts from the last
	 * spin are cleared either way.
	 */
	private void beginSpin(boolean setup, int betVolume) {
		resetRound();
		if( setup == true ) {
			if( betPlaced == false ) {
				currentBet = 1;
				balance -= 1;
			}
			canvas.addTask(this,40,200);
			maxBet = betVolume;
		} else {
			leftStopped = false;
			middleStopped = false;
			rightStopped = false;
			state = 1;
			canvas.addTask(this,10,100);
			maxBet = betVolume;
		}
	}

	/**
	 * Repaints the whole background and frame, then the balance, and the stake and winnings only
	 * when they are non-zero.
	 */
	private void drawHud(Graphics gfx) {
		gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
		gfx.setColor(0x2B0D07);
		gfx.fillRect(0,0,canvas.screenWidth,canvas.screenHeight);
		gfx.drawImage(dataStore.mainHeader,0,0, Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(dataStore.gameMiddle, 0, 25, Graphics.TOP | Graphics.LEFT);
		gfx.drawImage(dataStore.mainFooter,0,180,Graphics.TOP | Graphics.LEFT);
		dataStore.fontMenu.drawText(gfx, "$"+balance, 40, 5,false);
		if(currentBet != 0) {
			dataStore.fontMenu.drawText(gfx, "$"+currentBet,100,5,false);
		}
		if(winnings != 0) {
			dataStore.fontMenu.drawText(gfx, "$"+winnings,150,5,false);
		}
	}

	/**
	 * The highlight slot moves right to left as selectedButton rises, from x 134 under Spin to x 5
	 * under Exit, while the labels are drawn in array order from left to right.
	 */
	private void drawButtons(Graphics gfx){
		if(selectedButton == 0){
			gfx.drawImage(dataStore.buttonSelected, 134, 180, Graphics.TOP | Graphics.LEFT);
		} else if(selectedButton == 1){
			gfx.drawImage(dataStore.buttonSelected, 91, 180, Graphics.TOP | Graphics.LEFT);
		} else if(selectedButton == 2){
			gfx.drawImage(dataStore.buttonSelected, 48, 180, Graphics.TOP | Graphics.LEFT);
		} else if(selectedButton == 3){
			gfx.drawImage(dataStore.buttonSelected, 5, 180, Graphics.TOP | Graphics.LEFT);
		}
		dataStore.fontMenu.drawText(gfx, actionLabels[0], 24,181,false);
		dataStore.fontMenu.drawText(gfx, actionLabels[1], 67,181,false);
		dataStore.fontMenu.drawText(gfx, actionLabels[2], 108,181,false);
		dataStore.fontMenu.drawText(gfx, actionLabels[3], 153,181,false);
	}

	/**
	 * A spinning reel shows its current blur frame; a stopped reel shows its symbol at y 70 with
	 * its neighbours above and below.
	 */
	private void drawReels(Graphics gfx) {
		if(leftStopped == false) {
			gfx.drawImage(leftImage, 38, 39,Graphics.TOP | Graphics.HCENTER);
		} else if(leftStopped == true){
			int startYValue = leftReel - 1;
			int nextYValue = leftReel + 1;
			// Neighbours wrap around the six icons, so symbol 0 shows symbol 5 above it and symbol
			// 5 shows symbol 0 below it.
			if(startYValue < 0){
				startYValue = icons.length - 1;
			}
			if(nextYValue > icons.length - 1){
				nextYValue = 0;
			}
			// Clips to a 38 by 19 strip that starts half an icon down, so only the lower part of
			// the upper neighbour shows; the full clip is restored before the next draw.
			gfx.setClip(40 - (icons[startYValue].getWidth() / 2 ), 20 + ( icons[startYValue].getHeight() / 2 ) , 38, 19);
			gfx.drawImage(icons[startYValue], 40, 20, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
			gfx.drawImage(icons[leftReel], 40, 70, Graphics.TOP | Graphics.HCENTER);
			// Only the top 19 rows of the lower neighbour show.
			gfx.setClip(40 - (icons[nextYValue].getWidth() / 2 ), 120 , 38,19);
			gfx.drawImage(icons[nextYValue], 40, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);			
		}
		if(middleStopped == false){
			gfx.drawImage(middleImage, 90, 39, Graphics.TOP | Graphics.HCENTER);
		} else if(middleStopped == true){
			int startYValue = middleReel - 1;
			int nextYValue = middleReel + 1;
			if(startYValue < 0){
				startYValue = icons.length - 1;
			}
			if(nextYValue > icons.length - 1){
				nextYValue = 0;
			}
			gfx.setClip(90 - (icons[startYValue].getWidth() / 2 ), 20 + ( icons[startYValue].getHeight() / 2 ) , 38, 19);
			gfx.drawImage(icons[startYValue], 90, 20, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
			gfx.drawImage(icons[middleReel], 90, 70, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(90 - (icons[nextYValue].getWidth() / 2 ), 120 , 38,19);
			gfx.drawImage(icons[nextYValue], 90, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
		}
		if(rightStopped == false) {
			gfx.drawImage(rightImage, 140, 39, Graphics.TOP | Graphics.HCENTER);
		} else if(rightStopped == true) {
			int startYValue = rightReel - 1;
			int nextYValue = rightReel + 1;
			if(startYValue < 0){
				startYValue = icons.length - 1;
			}
			if(nextYValue > icons.length - 1){
				nextYValue = 0;
			}
			gfx.setClip(140 - (icons[startYValue].getWidth() / 2 ), 20 + ( icons[startYValue].getHeight() / 2 ) , 38, 19);
			gfx.drawImage(icons[startYValue], 140, 20, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
			gfx.drawImage(icons[rightReel], 140, 70, Graphics.TOP | Graphics.HCENTER);	
			gfx.setClip(140 - (icons[nextYValue].getWidth() / 2 ), 120 , 38,19);
			gfx.drawImage(icons[nextYValue], 140, 120, Graphics.TOP | Graphics.HCENTER);
			gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
		}
	}
		
	private void drawPayline(Graphics gfx){
		gfx.drawImage(dataStore.winFrame, 16,90, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Height is 50 plus 10 per wrapped line, plus 13 per option and 4 more, so 4 lines and 2
	 * options give 120, and the box is centred vertically. Options are stacked up from the bottom,
	 * and the one at index cursor gets a highlight bar. Returns the bottom edge y+h, which name
	 * entry uses to place its text box.
	 */
	private int drawDialog(Graphics gfx,String title,String message,int borderColor,String[] options,int unused){
		gfx.setClip(0,0,canvas.screenWidth,canvas.screenHeight);
		Vector lines=GameCanvas.wrapText(message,dataStore.fontTextBold, canvas.screenWidth - 28);
		int h=60-10+lines.size()*10;
		if(options!=null && options.length>0)h=h+options.length*13+4;
		int y=(canvas.screenHeight-h)/2;
		gfx.setColor(borderColor);
		// Three nested rounded rectangles: the border colour, then two darker fills, each inset by
		// 2 pixels.
		gfx.fillRoundRect(8,y-2,canvas.screenWidth-20+5,h+4,15,15);
		gfx.setColor(0x553A37);
		gfx.fillRoundRect(10,y,canvas.screenWidth-20+1,h,15,15);
		gfx.setColor(0x2B0D07);
		gfx.fillRoundRect(12,y+2,canvas.screenWidth-20-3,h-4,15,15);
		dataStore.fontTextBold.drawText(gfx,title,canvas.screenWidth/2,y+6,false);
		canvas.drawLines(lines,dataStore.fontTextBold,canvas.screenWidth-28,14,y+20,false);
		for(int i=0;options!=null && i<options.length;i++){
			int optionY=
			y+h-30-(options.length-i)*13+dataStore.fontTextBold.getLineHeight();
			if(i==cursor){
				gfx.setColor(0xE74F25);
				gfx.fillRect(14,optionY-3,canvas.screenWidth-28,12);
			}
			dataStore.fontTextBold.drawText(gfx,options[i],canvas.screenWidth/2,optionY-2,false);
		}
		return y+h;
	}
	
	/**
	 * States 3 and 5 draw only a dialog and 4 draws the help image; 0, 1, 2 and 7 redraw the
	 * machine, with 0 adding the prompt overlay and 2 the win bar.
	 */
	public final void render(Graphics g){
		switch(state){
		case 0: // Playing domain
			drawHud(g);
			drawButtons(g);
			drawReels(g);
			drawPayline(g);
			g.drawImage(dataStore.promptOverlay, 47, 160, Graphics.TOP | Graphics.LEFT);
			break;
		case 1: // Spin State
			drawHud(g);
			drawButtons(g);
			drawReels(g);
			drawPayline(g);
			break;
		case 2: // Win animation
			drawHud(g);
			drawButtons(g);
			drawReels(g);
			drawPayline(g);
			g.drawImage(dataStore.winBar,88,164, Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 4: // Help overlay
			g.drawImage(dataStore.helpImage,0,25, Graphics.TOP | Graphics.LEFT);
			g.drawImage(dataStore.mainFooter,0,180,Graphics.TOP | Graphics.LEFT);
			dataStore.fontMenu.drawText(g, actionLabels[0], 24,181,false);
			dataStore.fontMenu.drawText(g, actionLabels[1], 67,181,false);
			dataStore.fontMenu.drawText(g, actionLabels[2], 108,181,false);
			dataStore.fontMenu.drawText(g, actionLabels[3], 153,181,false);
			break;
		case 5: // Quit confirm
			drawDialog(g,"EXIT?","\n\nAre you sure you want to exit?",0xFFFFFF,confirmLabels,0);
			break;
		case 3: // Game Over
			drawDialog(g,"GAME OVER", "\n\n You have no balance remaining\n\nPress any key to exit",0xFFFFFF,okLabels,0);
			break;
		case 6: // Name input
			int dialogHeight=drawDialog(g,"New High Score!", "\n\nYour score has made it onto the High Score table!\n\nPlease enter your name and press OK to submit.\n",0x9199AB,null,20);
			g.setColor(0xE74F25);
			// The name box sits 20 pixels above the dialog's bottom edge, and the typed text is
			// drawn followed by an underscore.
			g.drawRect(60,dialogHeight-20,canvas.screenWidth-110,12);
			g.setColor(0x0);
			g.fillRect(60+1,dialogHeight-20+1,canvas.screenWidth-110-2,12-2);
			dataStore.fontTextBold.drawText(g,nameInput.getText()+"_",60+3,dialogHeight-20+1,true);

			break;
		case 7: // Game over delay
			drawHud(g);
			drawButtons(g);
			drawReels(g);
			drawPayline(g);
			break;
		}
	}

	/**
	 * Each tick is acted on only when its id matches the current state, so ticks from other timers
	 * are ignored; the result is always true.
	 */
	public final boolean onTimer(int timerId){
		boolean handled=true;
		switch(state){
			case 0: // Bet ramp-up before the spin
				if( timerId == 40 ){
					// Moves one unit per tick until the stake reaches maxBet or the balance is
					// empty, then switches this timer off and starts the reel ticks.
					if( currentBet < maxBet && balance != 0 ){
						balance -= 1;
						currentBet += 1;
					} else {
						canvas.cancelTask(40); // toggle this timer off
						leftStopped = false;
						middleStopped = false;
						rightStopped = false;
						canvas.addTask(this,10,100); // fire off the spin
						state = 1;
					}
				}
				break;
			case 1: // Roll state
				if( timerId == 10 ){
					// Redrawn on every tick, so each reel's stopping tick gets its own 1 or 2.
					rollMode = random.nextInt(2) + 1;
					if(leftStopped == false) {
						// Each reel animates for its own count of ticks and settles on the tick
						// after that.
						if( leftSpinSteps < 10 ){
						// The frame index wraps before it is used, so it cycles 0, 1, 2.
						if( leftFrame > reelFrames.length - 1) {
							leftFrame = 0;
						}
						leftImage = reelFrames[leftFrame];
						leftFrame += 1;
						leftSpinSteps += 1;
						} else {
							leftReel = Math.abs(random.nextInt()) % 6;
							// With rollMode 1 a rolled 0 is replaced by 1 to 4, so 0 survives only
							// on a mode-2 tick.
							if( leftReel == 0 && rollMode != 2){
								leftReel = random.nextInt(4) + 1;
							}
							leftStopped=true;
						}
					}
					if(middleStopped == false){
						if( middleSpinSteps < 20 ){
							if( middleFrame > reelFrames.length - 1) {
								middleFrame = 0;
							}
							middleImage = reelFrames[middleFrame];
							middleFrame += 1;
							middleSpinSteps += 1;
							} else {
								middleReel = Math.abs(random.nextInt()) % 6;
								// The middle reel's 0 is rerolled as on the left, unless the left
								// shows 4; in mode 1 a left 5 turns any nonzero middle into 4.
								if( middleReel == 0 && rollMode != 2){
									if( leftReel != 4 ){
										middleReel = random.nextInt(4) + 1;
									}
								} else if(leftReel == 5 && rollMode != 2) {
									middleReel = 4;
								}
								// A 5 is rerolled to 1 to 3 here, so the middle ends on 5 only
								// through the next check, when left and middle both land in 1 to
								// 3.
								while( middleReel == 5 ){
									middleReel = random.nextInt(3) + 1;
								}
								if( countBonusSymbols(new int[] {leftReel,middleReel}) == 2){
									middleReel = 5;
								}
								middleStopped=true;
							}						
					}
					if(rightStopped == false){
						if( rightSpinSteps < 30 ){
						if( rightFrame > reelFrames.length - 1) {
							rightFrame = 0;
						}
						rightImage = reelFrames[rightFrame];
						rightFrame += 1;
						rightSpinSteps += 1;
						} else {
							rightReel = Math.abs(random.nextInt()) % 6;
							if( rightReel == 0 && rollMode != 2){
								rightReel = random.nextInt(3) + 1;
							}
							// Forces the right reel to 4 whenever the middle shows 5 or all three
							// show 1 to 3.
							if( countBonusSymbols(new int[] {leftReel, middleReel, rightReel}) > 2 || middleReel == 5){
								rightReel = 4;
							}
							rightStopped=true;
						}
					}
					// Once all three have settled the tick task stops and the result is scored;
					// the first matching rule below sets the multiplier.
					if(leftStopped == true && middleStopped == true && rightStopped == true){
						canvas.cancelTask(10);

						int left = leftReel, middle = middleReel, right = rightReel;
						int win = 0;
						// Symbols 0 to 4 pay 15, 10, 20, 30 and 100 for a pair with one 5, a
						// single with two 5s, or three of a kind, and three 5s pay 1200; reels 0,
						// 1, 0 match none of these and pay 5 through the two-0s rule.
						if( countOccurrences(new int[] { left,middle,right },0) == 2 && countOccurrences(new int[] { left,middle,right },5) == 1 ){
							win = 15;
						} else if( countOccurrences(new int[] { left,middle,right },1) == 2 && countOccurrences(new int[] { left,middle,right },5) == 1 ){
							win = 10;
						} else if( countOccurrences(new int[] { left,middle,right },2) == 2 && countOccurrences(new int[] { left,middle,right },5) == 1 ){
							win = 20;
						} else if( countOccurrences(new int[] { left,middle,right },3) == 2 && countOccurrences(new int[] { left,middle,right },5) == 1 ){
							win = 30;
						} else if( countOccurrences(new int[] { left,middle,right },4) == 2 && countOccurrences(new int[] { left,middle,right },5) == 1 ){
							win = 100;
						} else if( left >= 1 && left <= 3 && middle >= 1 && middle <= 3 && countOccurrences(new int[] { left,middle,right },5) == 1
								|| left >= 1 && left <= 3 && right >= 1 && right <= 3 && countOccurrences(new int[] { left,middle,right },5) == 1
								|| middle >= 1 && middle <= 3 && right >= 1 && right <= 3 && countOccurrences(new int[] { left,middle,right },5) == 1 ){
								// Any two reels in 1 to 3 together with one 5 pay 5.
								win = 5;
						} else if ((countOccurrences(new int[] { left,middle,right },1) == 2 || countOccurrences(new int[] { left,middle,right },2) == 2 || countOccurrences(new int[] { left,middle,right },3) == 2) && countOccurrences(new int[] { left,middle,right },5) == 1 ){
							win = 5;
						} else if( countOccurrences(new int[] { left,middle,right },0) == 1 && countOccurrences(new int[] { left,middle,right },5) == 2 ){
							win = 15;
						} else if( countOccurrences(new int[] { left,middle,right },1) == 1 && countOccurrences(new int[] { left,middle,right },5) == 2 ){
							win = 10;
						} else if( countOccurrences(new int[] { left,middle,right },2) == 1 && countOccurrences(new int[] { left,middle,right },5) == 2 ){
							win = 20;
						} else if( countOccurrences(new int[] { left,middle,right },3) == 1 && countOccurrences(new int[] { left,middle,right },5) == 2 ){
							win = 30;
						} else if( countOccurrences(new int[] { left,middle,right },4) == 1 && countOccurrences(new int[] { left,middle,right },5) == 2 ){
							win = 100;
						} else if( countOccurrences(new int[] { left,middle,right },5) == 3 ){
							win = 1200;
						} else if( countOccurrences(new int[] { left,middle,right },0) == 3 ){
							win = 15;
						} else if( countOccurrences(new int[] { left,middle,right },1) == 3 ){
							win = 10;
						} else if( countOccurrences(new int[] { left,middle,right },2) == 3 ){
							win = 20;
						} else if( countOccurrences(new int[] { left,middle,right },3) == 3 ){
							win = 30;
						} else if( countOccurrences(new int[] { left,middle,right },4) == 3 ){
							win = 100;
						} else if( left >= 1 && left <= 3 && middle >= 1 && middle <= 3 && right >= 1 && right <= 3 ){
							win = 5;
						} else if ((countOccurrences(new int[] { left,middle,right },0) == 2 || 
								(countOccurrences(new int[] { left,middle,right },0) == 1 && countOccurrences(new int[] { left,middle,right },5) == 1 ))){
								// Two 0s, or a 0 with a 5, pay 5; a lone 0 pays 2.
								win = 5;
						} else if( countOccurrences(new int[] { left,middle,right },0) == 1) {
							win = 2;
						}
						if( win > 0 ) {
							inputAllowed = true;
							// The multiplier scales the stake: reels 0, 1, 0 with a stake of 2
							// give 10.
							pendingWin = win * currentBet;
							int displayRate;
							// Bigger payouts count faster: 10 to 40 use 50, 41 to 99 use 25, 100
							// or more use 1 and anything under 10 uses 75, passed as the last
							// argument when timer 20 is added.
							if( pendingWin >= 10 && pendingWin <= 40 ) {
								displayRate = 50;
							} else if( pendingWin >= 40 && pendingWin < 100 ) {
								displayRate = 25;
							} else if( pendingWin >= 100 ) {
								displayRate = 1;
							} else {
								displayRate = 75;
							}
							canvas.addTask(this,20,displayRate);
							state=2;
						} else {
							inputAllowed = true;
							// A losing spin that leaves nothing starts the timer-30 pause in state
							// 7, during which key -85 cannot open the exit confirm.
							if(balance <= 0) {
								canvas.addTask(this,30,1000);
								state = 7;
							} else {
								state = 0;
							}
						}
					}
				}
				break;
			case 2: // Win animation state
				if(timerId == 20) {
					// Counts the payout into balance and winnings one unit per tick; the tick
					// after it reaches 0 stops the timer and returns to play, so a payout of 10
					// takes 11 ticks.
					if(pendingWin > 0) {
						balance += 1;
						winnings += 1;
						pendingWin = pendingWin - 1;
					} else {
						canvas.cancelTask(20);
						state = 0;
					}
				}
				break;
			case 7: // Game over delay
				if(timerId == 30) {
					canvas.cancelTask(30);
					// The zero fund is saved before the game over dialog shows.
					dataStore.fund = 0;
					AssetStore.saveFund(0);
					cursor = 0;
					state = 3;
				}
				break;
		}
		return handled;
	}
	
	// Counts reels showing symbols 1 to 3
	private static int countBonusSymbols(int[] reels){
		int count=0;
		for(int i=0;i<reels.length;i++)
			if(reels[i]==1 || reels[i]==2 || reels[i] == 3)count++;
		return count;
	}
	
	/**
	 * Counts the entries equal to i; the scan runs from the end, which does not change the count.
	 */
	private static int countOccurrences(int[] reels,int i){
		int count=0;
		for(int j=reels.length-1;j>=0;j--)
			if(reels[j]==i)count++;
		return count;
	}
}
