package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Unit;
import unnamed.Hero;
import unnamed.AnimatedSprite;
import unnamed.ObjectList;
import unnamed.DrawUtil;
import unnamed.DialogBox;
import unnamed.KeyState;
import unnamed.Assets;
import unnamed.DialogBox2;
import unnamed.Npc;
import unnamed.ColorScheme;
import unnamed.DataLoader;
import unnamed.MapObject;

public final class GameCanvas extends Canvas implements Runnable
{
	public static boolean	debugMode			= false;
	public static boolean	hardMode			= false;
	public long				frameDelay			= 80;													//	帧延迟时间
	/**
	 * This is computed once from the starting frameDelay (1000 / 80 = 12); later changes to
	 * frameDelay do not update it.
	 */
	private int				fps					= ( int ) ( 1000L / frameDelay );

	private long			lastFrameTime;

	public static Graphics	screenGraphics;

	private static String	saveKey				= "prin_char_save";										//	保存键

	private static boolean	attackFlag;
	public int				selectedIndex;
	private int				selectedIndex2;
	public int				indexOfHero;
	public int				intro;
	public int				introStep;

	private static String[]	itemMenuOptions		= { "\u4f7f\u7528", "\u5356\u51fa", "\u8fd4\u56de" };
	private static String[]	sellMenuOptions		= { "\u5356\u51fa", "\u8fd4\u56de" };

	private byte			loadingStep;

	public static Image		backgroundImage;
	private static Image	backgroundImage2;
	private static short[][]	buttonFrames	= { { 0, 0, 38, 35 }, { 76, 0, 38, 35 }, { 38, 0, 38, 35 }, { 114, 0, 38, 35 } };
	public static Image		mapOnlyImage;
	private static Image	helpImage;
	private static Image	iconSheet;
	public static final short[][]	tabFrames	= { { 101, 1, 49, 21 }, { 1, 1, 49, 21 }, { 51, 1, 49, 21 }, { 151, 1, 91, 21 } };
	private static Image	tileImage;
	private static Image	iconImage;
	private static Image	padImage;
	public static AnimatedSprite	cursorAnim;
	public static Image		auxSheet;
	public static final short[][]	panelFrames;
	public static Image		panelImage;

	private int transitionHeight, transitionSteps, transitionStep;
	private int transitionPhase;
	private int pendingIndex;
	private int cursorBlink;

	public static String	pendingMessage;
	public static int		pendingAction;

	private short[][]		cardRects			= { { 0, 0, 12, 13 }, { 12, 5, 9, 8 } };
	private Image			backImage;
	public static Image		overlayImage;

	public static boolean	battleOver;
	public static boolean	autoSave;
	private static int		pendingSceneId;

	public static short[]	heroData;
	public static String[]	mapDescriptions;
	public static int		uiPathStride;
	public static String[]	descriptions;

	public ObjectList		actorList;
	public ObjectList		mapEntries;
	public ObjectList		itemList;
	public Hero		        player;																//	主角
	public Unit				target;

	public static boolean	hardMode2;

	public String			heroName			= defaultName;
	public String			heroTitle			= defaultName;

	private boolean			autoFlag			= false;
	private int				menuIndex			= 0;
	private int				menuPage			= 0;

	private int				maxTicks			= 50;
	private int				cellSize			= 50;

	public static ColorScheme		colorScheme;
	public static KeyState			inputHandler;

	public static boolean	isLoading;

	private static String	exitSceneName1;
	private static String	exitSceneName2;
	private static boolean	cutsceneDone;

	public static DataLoader	dataLoader;

	public static DialogBox2	dialogBox;
	public static DialogBox		dialogBox2;
	private static int			pendingStep;
	private static int			pendingCount;

	private int[]				colorSlots			= { 0, -1, 0, -1007441, 0, 0 };
	private int[]				colorTable			= { 0, -1, 0, -13324599, 0, 0 };
	private int[]				columnX;

	private boolean				mapLoaded;
	private byte				failStep;
	public boolean				exitFlag;
	public boolean				actionPending;

	private byte				cooldown;																				//	冷却时间
	private boolean				boxOpening;
	private boolean				dataDirty;
	private boolean				canSave;

	public boolean				bulkMode;
	public boolean				inEvent;

	public int					afterFadeAction;
	public Assets				battle;

	private boolean				hasEvent;

	public boolean				autoMove;

	private int[]				pathA;
	private int[]				battleIds;
	private boolean				autoAttack;
	private int[]				damageTimers;															//	伤害数字计时器
	private int					actionTimer;

	public boolean				inCutscene;

	public boolean			locked;

	/**
	 * Direction codes are 0 = +y, 1 = -x, 2 = +x, 3 = -y. Within 16 px horizontally the unit turns
	 * vertically toward the player; otherwise it turns horizontally.
	 */
	public final void updateFacing( Unit u ) {
		if( !u.canTurn ) return;
		u.action = 12;
		if( Math.abs( this.player.x - u.x ) < 16 ) {
			if( this.player.y < u.y ) {
				u.direction = 3;
			}
			else u.direction = 0;
		}
		else if( this.player.x < u.x ) u.direction = 1;
		else u.direction = 2;
	}

	public static void moveActorTo( Unit u, int destX, int destY, int speed, int mouse, int type ){
		u.startX = u.x;
		u.startY = u.y;
		u.destX = destX;
		u.destY = destY;
		u.moveStep = 0;
		// Integer division, so the step count rounds down: a distance of 100 at speed 8 gives 12
		// steps. A distance shorter than speed gives 0 steps, so the unit lands on the target at
		// the next update. A speed of 0 throws.
		u.moveSteps = DrawUtil.distance( u.startX, u.startY, u.destX, u.destY ) / speed * 1;
		u.moveType = type;
		if( type == 0 ) setFacing( u );
	}

	/**
	 * 更新角色移动
	 */
	public static boolean stepMovement( Unit u ){
		// A moveSteps of -1 means no move is in progress; it is set when a move completes.
		if( u.moveSteps == -1 ) return true;
		u.moveStep++;
		if( u.moveStep >= u.moveSteps ) {
			u.x = u.destX;
			u.y = u.destY;
			u.moveSteps = -1;
			if( u.moveType == 1 ){
				u.sprite.setAnimation( u.animIndex, 0, ( byte ) 3 );
			}
			else u.setAction( 0 );
			u.moving = false;
			return true;
		}
		// Multiplying before dividing keeps precision. For example, start 0, destination 100, 10
		// steps and step 3 give 30. The step-count check above runs first, so this never divides
		// by zero.
		u.x = u.startX + ( u.destX - u.startX ) * u.moveStep / u.moveSteps;
		u.y = u.startY + ( u.destY - u.startY ) * u.moveStep / u.moveSteps;
		return false;
	}

	/**
	 * 游戏主绘制逻辑
	 */
	private void paintGame( Graphics g )
	{
		// While this box is active it owns the whole screen, and the map is not painted.
		if( dialogBox2.active )
		{
			updateWipe( g );

			DrawUtil.fillRect( g, 0, 0, 240, 320, 0 );
			switch( dialogBox2.phase )
			{
				case 0:
					DrawUtil.drawImage( g, dialogBox2.image, dialogBox2.imageX, dialogBox2.imageY );
					// Stops the image once its right edge reaches the 240 px screen edge, then
					// shows it centred in phase 2.
					if( dialogBox2.imageX < 240 - dialogBox2.image.getWidth() )
					{
						dialogBox2.phase = 2;
						dialogBox2.imageX = 240 - dialogBox2.image.getWidth();
					}
					break;
				case 1:
					DrawUtil.fillRect( g, 0, 0, 240, 320, 16777215 );
					dialogBox2.phase = 2;
					break;
				case 2:
					DrawUtil.drawImage( g, dialogBox2.image, ( 240 - dialogBox2.image.getWidth() ) / 2, dialogBox2.imageY );
					break;
			}
			drawLoading( colorScheme.loadingFlag );
			return;
		}
		if( !dataDirty && !bulkMode && !canSave && !inCutscene && ( failStep == 0 ) && ( dataLoader.state == 0 ) )
		{
			if( target != null ) colorScheme.follow( target );
			colorScheme.paint( g );
		}

		// Phase 0 grows the black bars, phase 1 holds them, and phase 2 shrinks them. The end of
		// phase 2 raises exitFlag, which is handled once the dialog is done.
		switch( transitionPhase )
		{
			case 0:
				transitionStep++;
				DrawUtil.fillRect( screenGraphics, 0, 0, 240, transitionHeight * transitionStep / transitionSteps, 0 );
				DrawUtil.fillRect( screenGraphics, 0, 320 - ( transitionHeight * ( transitionStep / transitionSteps ) ), 240, 320, 0 );
				if( transitionStep >= transitionSteps )
				{
					transitionPhase++;
				}
				break;
			case 1:
				DrawUtil.fillRect( screenGraphics, 0, 0, 240, transitionHeight, 0 );
				DrawUtil.fillRect( screenGraphics, 0, 320 - transitionHeight, 240, transitionHeight, 0 );
				break;
			case 2:
				transitionStep--;
				DrawUtil.fillRect( screenGraphics, 0, 0, 240, transitionHeight * transitionStep / transitionSteps, 0 );
				DrawUtil.fillRect( screenGraphics, 0, 320 - ( transitionHeight * ( transitionStep / transitionSteps ) ), 240, 320, 0 );
				if( transitionStep < 0 )
				{
					transitionPhase = 0;
					exitFlag = true;
				}
				break;
		}
		if( failStep != 1 )
		{
			colorScheme.paintLayer( g, 3, 3 );
		}
		drawLoading( colorScheme.loadingFlag );

		if( inCutscene ) drawCutscene( g, pendingAction );

		updateWipe( g );

		if( !dialogBox.isDone() )
		{
			// On failure, only the dialog advances until it finishes, then state 38 is entered.
			if( failStep == 1 )
			{
				dialogBox.update();
				return;
			}

		}
		else
		{
			cutsceneDone = false;
			// Once the dialog is done, held bars start to retract.
			if( transitionPhase == 1 )
			{
				transitionPhase = 2;
			}
			if( ( pendingMessage != null ) && ( pendingMessage.equals( exitSceneName1 ) || pendingMessage.equals( exitSceneName2 ) ) )
			{
				// Clearing these references drops the map and battle images before the title
				// assets are loaded.
				heroTitle = heroName = null;
				releaseBattleResources();
				backgroundImage = mapOnlyImage = helpImage = iconSheet = tileImage = iconImage = padImage = backgroundImage2 = null;
				cursorAnim = null;
				auxSheet = backImage = null;

				loadTitleAssets();
				setState( 0 );

				pendingMessage = "";
				mapLoaded = false;
				stopMusic();
				transitionPhase = 0;

			}
			else
			{
				if( failStep == 1 )
				{
					setState( 38 );
					return;
				}

				if( exitFlag )
				{
					// NPCs are put back at the midpoint of their x1..x2 and y1..y2 ranges before
					// returning to state 10.
					for( int i = 0; i < mapEntries.size(); i++ )
					{
						( ( Npc ) mapEntries.get( i ) ).x = ( ( ( Npc ) mapEntries.get( i ) ).x1 + ( ( Npc ) mapEntries.get( i ) ).x2 ) / 2;
						( ( Npc ) mapEntries.get( i ) ).y = ( ( ( Npc ) mapEntries.get( i ) ).y1 + ( ( Npc ) mapEntries.get( i ) ).y2 ) / 2;
					}
					setState( 10 );
					cutsceneDone = true;
				}

			}
		}
	}

	/**
	 * 处理玩家输入
	 */
	private void handleInput2()
	{
		// The decrement runs before the test, so a cooldown of n blocks input for n-1 frames; a
		// cooldown of 1 blocks none.
		if( cooldown > 0 )
		{
			cooldown--;
		}
		if( ( locked || dataDirty || actionPending || bulkMode || inCutscene || inEvent || isLoading ) || ( cooldown > 0 ) )
		{
			return;
		}

		movement:
		{
			// Free movement can only be toggled when hardMode2 is set. It is switched off only
			// while the player stands on a passable tile, so normal walking never starts inside a
			// wall.
			if( inputHandler.isPressed( 512 ) )
			{
				// 未开启时本帧跳过移动处理
				if( !hardMode2 )
				{
					break movement;
				}
				if( !autoSave )
				{
					autoSave = true;
					player.setAction( 17 );

					// Actors left facing the player by updateFacing (action 12) return to idle,
					// except stationary ones.
					for( int i = 0; i < actorList.size(); i++ )
					{
						( ( Unit ) actorList.get( i ) ).nearby = false;
						if( ( ( Unit ) actorList.get( i ) ).action == 12 && ( ( Unit ) actorList.get( i ) ).stationary == false )
							( ( Unit ) actorList.get( i ) ).action = 0;
					}
				}
				else if( isWalkable() )
				{
					autoSave = false;
					player.setAction( 0 );
				}
			}

			if( autoSave )
			{

				if( inputHandler.isHeld( 131328 ) )
				{
					player.direction = 0;
					if( player.y + 8 >= colorScheme.mapHeight ) player.y = colorScheme.mapHeight;
					else player.y += 8;

				}
				else if( inputHandler.isHeld( 16388 ) )
				{
					player.direction = 3;
					if( player.y - player.sprite.frameHeight( 3 ) - 8 + 10 <= -25 ) player.y = player.sprite.frameHeight( 3 ) + 8 - 10 - 25;
					else player.y -= 8;

				}
				else if( inputHandler.isHeld( 32784 ) )
				{
					player.direction = 1;
					// Keeps half the sprite width inside the left map edge; a 24 px frame stops at
					// x = 12.
					if( player.x - ( player.sprite.frameWidth( 1 ) / 2 ) - 8 <= 0 ) player.x = player.sprite.frameWidth( 1 ) / 2;
					else player.x -= 8;
				}
				else if( inputHandler.isHeld( 65600 ) )
				{
					player.direction = 2;
					if( player.x + ( player.sprite.frameWidth( 2 ) / 2 ) + 8 >= colorScheme.mapWidth ) player.x = colorScheme.mapWidth
							- ( player.sprite.frameWidth( 2 ) / 2 );
					else player.x += 8;

				}
				player.setAction( 17 );
			}
			else
			{
				if( inputHandler.isHeld( 131328 ) ) walkPlayer( 0 );
				else if( inputHandler.isHeld( 16388 ) ) walkPlayer( 3 );
				else if( inputHandler.isHeld( 32784 ) ) walkPlayer( 1 );
				else if( inputHandler.isHeld( 65600 ) ) { walkPlayer( 2 ); }
				else { if( player.action != 14 ) player.setAction( 0 ); }
			}
		}

		if( inputHandler.isPressed( 262176 ) )
		{
			if( !actionPending )
			{
				// Only the first nearby actor is handled. Showing a dialog sets actionPending,
				// which blocks all input until it is cleared.
				for( int i = 0; i < actorList.size(); i++ )
				{
					if( ( ( Unit ) actorList.get( i ) ).nearby )
					{
						switch( ( ( Unit ) actorList.get( i ) ).kind )
						{
							case 0:
								if( ( ( Unit ) actorList.get( i ) ).dialog != null ) {
									dialogBox2.show( ( ( Npc ) actorList.get( i ) ).messages[0] );
									actionPending = true;
								} else {
									selectBox( i );
								}
								break;
							case 1:
							case 2:
							default:
								selectBox( i );
								break;
							case 3:
								selectBox( i );
								openBox2( ( ( Unit ) actorList.get( i ) ).id );
								break;
							case 4:
								selectBox( i );
								openBox2( ( ( Unit ) actorList.get( i ) ).id );
								break;
						}
						break;
					}
				}
			}
		}
		else if( inputHandler.isPressed( 4096 ) )
		{
			// 此键在地图上不做处理
		}
		else if( inputHandler.isPressed( 8192 ) )
		{
			setState( 15 );
			battleOver = true;
			loadMenuResources();
		}
		else
		{
			byte found = 0;

			if( mapEntries != null && !autoSave && !bulkMode && !dataDirty && !boxOpening )
			{
				for( int i2 = 0; i2 < mapEntries.size(); i2++ )
				{
					// Only entries that are neither disabled nor opened, and within 14 px,
					// trigger. The entry is marked pending so the battle outcome can later mark it
					// done.
					if( ( !( ( Npc ) mapEntries.get( i2 ) ).disabled && !( ( Npc ) mapEntries.get( i2 ) ).opened )
							&& ( DrawUtil.distance( player.x, player.y, ( ( Unit ) mapEntries.get( i2 ) ).x, ( ( Unit ) mapEntries.get( i2 ) ).y ) <= 14 ) )
					{
						if( ( ( Npc ) mapEntries.get( i2 ) ).id == -12 )
						{
							attackFlag = true;
						}
						else
						{
							attackFlag = false;
						}

						( ( Npc ) mapEntries.get( i2 ) ).activate();
						( ( Npc ) mapEntries.get( i2 ) ).pending = true;
						found = 1;
						break;
					}

				}

				if( found != 0 )
				{
					afterFadeAction = 2;
					startWipeWithFlag( 0, 0, 0, false );
				}
			}
		}

		// Units of type 906 cycle between animations 0 and 1. Animation 1 hurts the party once per
		// cycle when the player is within 10 px after frame 1. autoAttack stops repeat hits and is
		// reset when the animation returns to frame 0.
		if( !autoSave && !bulkMode && !dataDirty && !boxOpening )
		{
			for( int i = 0; i < actorList.size(); i++ )
			{
				Unit actor;
				if( ( actor = ( Unit ) actorList.get( i ) ).typeId == 906 && player != null )
				{
					if( actor.sprite.getAnimation() == 0 )
					{
						if( DrawUtil.distance( player.x, player.y, actor.x, actor.y ) > 15 )
						{
							;
						}
						else
						{
							actor.sprite.changeAnimation( ( byte ) 1 );
							actor.direction = ( byte ) 1;

						}
						continue;
					}
					if( actor.sprite.getAnimation() == 1 )
					{
						if( actor.sprite.getFrame() == 0 )
						{
							actor.sprite.play( 0, ( byte ) 3 );
							actor.direction = 0;
							autoAttack = false;
						}
						if( autoAttack || actor.sprite.getFrame() <= 1 || DrawUtil.distance( player.x, player.y, actor.x, actor.y ) > 10 )
						{
							;
						}
						else
						{
							autoAttack = true;
							for( int i3 = 0; i3 < itemList.size(); i3++ )
							{
								Hero hero;
								// Each hero loses 10 hp but is never brought below 1: 25 becomes
								// 15, and 10 becomes 1.
								if( ( hero = ( Hero ) itemList.get( i3 ) ).hp > 10 )
								{
									hero.hp -= 10;
								}
								else
								{
									hero.hp = 1;
								}
							}

							// The red flash is drawn straight to the screen, not to the frame's
							// graphics.
							DrawUtil.fillRectAlpha( screenGraphics, 0, 0, 240, 320, 0xFF0000, 144 );
							if( Assets.numberImage == null ) Assets.numberImage = DrawUtil.loadImage( "/ui_num.png" );
						}

					}
				}
			}
		}
	}

	private void setRoute( boolean flag, int[] route, int[] ids )
	{
		hasEvent = flag;
		// A route whose first value is 1001 means no path; route must not be empty.
		if( route[0] == 1001 ) this.pathA = null;
		else this.pathA = route;
		this.battleIds = ids;

		setState( 12 );
		this.battle.autoMode = this.autoMove;
	}

	public static String findUiImagePath()
	{
		// Drops the first 5 and last 4 characters of mapName, so mapName needs at least 9
		// characters. This substring lies outside the try block.
		String descx = colorScheme.mapName.substring( 5, colorScheme.mapName.length() - 4 );
		try
		{
			// mapDescriptions is read as rows of uiPathStride entries, with column 0 as the key
			// and column 3 as the image name. A partial trailing row is ignored, and a missing
			// match falls back to the default image.
			for( int i = 0; i < mapDescriptions.length / uiPathStride; i++ )
			{
				if( descx.equals( mapDescriptions[ i * uiPathStride ] ) )
				{
					return "/UI/" + mapDescriptions[uiPathStride * i + 3] + ".png";
				}
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		return "/UI/b1.png";
	}



	public final void setNpcsVisible( boolean flag )
	{
		for( int i = 0; i < mapEntries.size(); i++ )
		{
			( ( Npc ) mapEntries.get( i ) ).hidden = !flag;
			// Hiding also disables the entries, but showing them does not re-enable them.
			if( !flag )
			{
				( ( Npc ) mapEntries.get( i ) ).disabled = true;
			}
		}
	}

	private void drawDamageNumbers( Graphics g )
	{
		for( int i = 0; i < damageTimers.length; i++ )
		{
			int idx = i % damageTimers.length;
			if( damageTimers[idx] > 0 )
			{
				damageTimers[idx]--;
				// The number is drawn 20 px above the sprite plus the remaining timer, so it rises
				// as the timer runs down.
				battle.drawNumber( g, 10, this.player.x - ColorScheme.cameraX, this.player.y - ColorScheme.cameraY - this.player.sprite.frameHeight( this.player.animIndex ) - 20 + damageTimers[idx], 1,
						0 );
			}
		}
	}

	private void drawHud( Graphics g )
	{
		int i;
		battle.paint( g );
		battle.handleKeys( inputHandler );
		drawWipe( g );
		// Only victory clears the matching map-object cells. An escape just marks the pending
		// encounters done, and any other outcome goes to state 38.
		if( Assets.finished )
		{
			player.changeMode( 2 );
			if( Assets.victory )
			{
				setState( 14 );
				for( i = 0; i < mapEntries.size(); i++ )
				{
					Npc npc;
					if( ( npc = ( Npc ) mapEntries.get( i ) ).pending )
					{
						npc.pending = false;
						npc.done = true;
						for( int i2 = 0; i2 < colorScheme.mapObjects.size(); i2++ )
						{
							MapObject obj;
							if( ( obj = ( MapObject ) colorScheme.mapObjects.get( i2 ) ).mapName.equals( colorScheme.mapName ) )
							{
								for( int i3 = 0; i3 < obj.coords.length / 2; i3++ )
								{
									// coords holds x,y pairs in tile units. The NPC's tile is the
									// midpoint of its x1..x2 range divided by 16, so x1=32 and
									// x2=64 give 48/16 = 3.
									if( !obj.cleared[i3] && ( npc.x2 + npc.x1 ) / 32 == obj.coords[i3 << 1] && ( npc.y2 + npc.y1 ) / 32 == obj.coords[( i3 << 1 ) + 1] )
									{
										obj.cleared[i3] = true;
									}
								}

							}
						}

					}
				}

			}
			else if( Assets.escaped )
			{
				setState( 14 );
				for( i = 0; i < mapEntries.size(); i++ )
				{
					if( ( ( Npc ) mapEntries.get( i ) ).pending )
					{
						( ( Npc ) mapEntries.get( i ) ).pending = false;
						( ( Npc ) mapEntries.get( i ) ).done = true;
					}
				}

			}
			else
			{
				setState( 38 );
			}
			return;
		}
	}

	private void walkPlayer( int dir ) {

		int step = 6;
		actionTimer--;
		player.direction = dir;
		boolean blocked = false;
		// A 6 px step is tried first, then 2 px. When tryMove returns true the step is taken. If
		// neither step works, a slope may be climbed at 2 px per frame; otherwise the player
		// slides 4 px.
		if( this.colorScheme.tryMove( this.player, 6, this.player.direction, 12, 5 ) ) {
			blocked = true;
		} else if( this.colorScheme.tryMove( this.player, 2, this.player.direction, 12, 5 ) ) {
			blocked = true;
			step = 2;
		}
		if( blocked ) {
			switch( dir ) {
				case 0:
					this.player.y += step;
					break;
				case 1:
					this.player.x -= step;
					break;
				case 2:
					this.player.x += step;
					break;
				case 3:
					this.player.y -= step;
					break;
			}
			this.player.setAction( 1 );
			this.player.sprite.play( this.player.animIndex, ( byte ) 0 );
		} else {
			int slope = this.colorScheme.slopeAt( this.player, this.player.direction, step );
			if( slope > 0 ) {
				if( this.colorScheme.climb( this.player, slope, 2 ) ) {
					switch( dir ) {
						case 0:
							this.player.y += 2;
							break;
						case 1:
							this.player.x -= 2;
							break;
						case 2:
							this.player.x += 2;
							break;
						case 3:
							this.player.y -= 2;
							break;
					}
					this.player.setAction( 16 );
				} else {
					this.colorScheme.slide( ( Unit ) this.player, 4, dir );
					this.player.setAction( 1 );
				}
			} else {
				this.colorScheme.slide( ( Unit ) this.player, 4, dir );
				this.player.setAction( 1 );
			}
		}
	}

	public final boolean isWalkable() {
		// Map tiles are 16 px square.
		return colorScheme.isPassable( this.player.x / 16, this.player.y / 16 );
	}
}
