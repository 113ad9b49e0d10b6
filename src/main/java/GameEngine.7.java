/*
 * A J2ME Canvas whose static fields hold the shared competition state that the other methods read
 * and change in place. tallyResults simulates one week of fixtures into teamStats rows.
 * drawCardPage then ranks those rows into a scrollable standings table, and drawBracket draws a
 * 16-entry knockout tree from bracket. pressMenuItem and loadSlot start a competition, or restore
 * one from a snapshot or from a 292-byte saveData record. recordKey and matchKeySequence keep a
 * six-key history, and hideNotify/showNotify save and restore modes when the canvas is hidden or
 * shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameEngine extends Canvas implements Runnable {
	/**
	 * Default table size: tables of this many rows get no scroll arrows and always draw exactly
	 * this many rows.
	 */
	public static final int VISIBLE_ROWS = 4;
	/**
	 * Menu state compared against GameState.menuState, which changes the bracket layout and the
	 * table title checks.
	 */
	public static final int IN_COMBAT = 4194304;
	/**
	 * X_POS and Y_POS place the first header column, and P_WIDTH is the pitch between columns and
	 * between table rows.
	 */
	private static final int X_POS = 41;
	private static final int Y_POS = 57;
	private static final int P_WIDTH = 13;
	public static long clock;
	public static int screenState = 1;
	static Graphics graphics;
	private static boolean stateFlag;
	private static int auxCounter;
	static int cellCount;
	/**
	 * Indexed by leagueIndex, cupIndex or a save slot, so those indices must stay below 13.
	 */
	static int[] counters = new int[ 13 ];
	private static byte[] identityOrder = {
		0, 1, 2, 3, 4, 5, 6, 7
	};
	public static short activeTeam;
	protected static boolean infoShown;
	protected static boolean infoRefresh;
	public static Archive[] menuItems;
	protected static int viewMode;
	protected static int softKeyMode;
	protected static int scrollOffset;
	public static int menuOffset;
	public static boolean resumePending;
	public static boolean clearReady;
	/**
	 * Rows of 8 bytes per team: byte 0 strength, byte 1 points, bytes 2 to 4 the win, draw and
	 * loss style counters updated by tallyResults.
	 */
	protected static byte[][] teamStats;
	protected static byte[] bracket;
	protected static byte[] roundOffsets;
	static short[] bracketLayout;
	protected static short[] teams;
	protected static int currentWeek;
	protected static int playerTeam;
	protected static int matchCounter;
	protected static int teamCount;
	public static int frameCounter;
	protected static int keyCode;
	public static boolean optionFlag;
	public static byte leagueTeamCount;
	public static byte weeksPerHalf;
	static final byte[] gameConstants;
	public static short excludedTeam;
	protected static int leagueIndex;
	protected static int cupIndex;
	public static byte[] tableData;
	public static byte roundCount;
	public static byte[] scoreData;
	public static byte[] goalData;
	public static int cupStage;
	public static int division;
	public static byte[] historyData;
	public static byte[] fixtures;
	public static byte roundIndex;
	public static byte lastResult;
	public static short markedTeam;
	static int tableMode;
	public static int secondTeam;
	private static int lineCount;
	private static int lineTop;
	private static int lineSpacing;
	private static int lineWidth;
	private static int lineLeft;
	private static int[] headerIds;
	public static String title;
	public static int groupIndex;
	public static boolean leagueStarted;
	public static boolean tournamentStarted;
	public static boolean cupStarted;
	public static boolean leagueSelected;
	public static byte[] saveData;
	public static byte[] slotUsed;
	public static boolean showBanner;
	private static long lastKeyTime;
	private static int keyCount;
	/**
	 * Holds the last six key codes; unused entries are -1.
	 */
	private static int[] keyBuffer;
	private static boolean hidden;
	protected static boolean wasHidden;
	protected static boolean wasShown;
	
	protected static void tallyResults( boolean all ) {
		if ( ( leagueIndex & 1 ) != 0 ) {
			int index = leagueIndex;
		}
		if ( ( cupIndex & 1 ) != 0 ) {
			int index = cupIndex;
		}
		// The match counter is cleared before the week's fixtures are loaded and played.
		matchCounter = 0;
		// Weeks past the first half wrap back with the return-leg flag set, e.g. weeksPerHalf 11
		// and currentWeek 13 load round 2 of the second half.
		loadFixtures( currentWeek
				% weeksPerHalf,
				currentWeek >= weeksPerHalf );
		for ( int i = 0; i < teamCount; i++ ) {
			if ( fixtures[ i ] != -1 ) {
				// low six bits hold the opponent, bit 0x40 marks an away game
				byte opponent = ( byte ) ( fixtures[ i ] & 0x3f );
				boolean home = ( fixtures[ i ] & 0x40 ) == 0;
				// The player's team and secondTeam are skipped, so their matches are left to other
				// code, unless all is true.
				if ( i != playerTeam && i != secondTeam || all ) {
					byte result = playMatch( home ? i : opponent, home ? opponent : i, false, true,
							true, 0 );
					
					// The home side gets column 5 - result and the away side column result + 1,
					// e.g. result 3 gives home column 2 and away column 4, and result 1 the
					// reverse.
					teamStats[ home ? i : opponent ][ 5 - result ]++;
					teamStats[ home ? opponent : i ][ result + 1 ]++;
					
					// Points are 3 for result 3 (home), 1 each for result 2, and any other result
					// gives 3 to the away side.
					if ( result == 3 ) {
						teamStats[ home ? i : opponent ][ 1 ] += 3;
					} else if ( result == 2 ) {
						teamStats[ home ? i : opponent ][ 1 ]++;
						teamStats[ home ? opponent : i ][ 1 ]++;
					} else {
						teamStats[ home ? opponent : i ][ 1 ] += 3;
					}
				}
			}
		}
	}
	
	public static void refreshStats2() {
		// Stops at teamCount or at the first -1 entry, whichever comes first, and writes each
		// strength into byte 0.
		for ( int i = 0; i < teamCount && teams[ i ] != -1; i++ ) {
			teamStats[ i ][ 0 ] = teamStrength( teams[ i ] );
		}
	}
	
	protected static void drawCardPage( int state, boolean b, int yOffset ) {
		// State 3 draws three separator lines at y 97 and keeps the previous lineSpacing; every
		// other state uses four lines from y 86, 13 apart.
		if ( state == 3 ) {
			lineCount = 3;
			lineTop = 97;
		} else {
			lineCount = 4;
			lineSpacing = 13;
			lineTop = 86;
		}
		try {
			// Only state 1, or state 2 with division 1 or 2, uses a counters entry as the row
			// count; everything else is a fixed 4-row group.
			int m = state != 1 && ( state != 2 || division > 2 ) ? VISIBLE_ROWS
					: counters[ leagueSelected ? leagueIndex : cupIndex ];
			clearReady = true;
			if ( GameState.gameMode == 3 && GameState.phase == 0
					&& GameState.menuState != IN_COMBAT ) {
				Menu.showScreen( 263 );
			}
			
			byte[] abyte0 = GameState.sortedIndices( m, groupIndex );
			int shift = yOffset;
			// Larger tables shift twice as far, so more rows fit when the header moves up.
			if ( m > VISIBLE_ROWS ) {
				shift = yOffset << 1;
			}
			if ( shift > 0 || state == 3 ) {
				switch ( state ) {
					case 1:
						title = "";
						break;
					case 2:
						title = getString( 641 ) + " " + division;
						break;
					case 3:
						title = getString( 640 ) + " " + ( char ) ( 65 + groupIndex );
						break;
					default:
						break;
				}
				// Title y is 28, minus 16 for tables of more than 4 rows, minus 3 when shifted or
				// plus 26 when not, plus 3 for state 3: for example a 4-row unshifted group gives
				// 57.
				drawTextBox( graphics, title + "", 64,
						28 - ( m > VISIBLE_ROWS ? 16 : 0 ) - ( shift > 0 ? 3 : -26 ) + ( state == 3 ? 3 : 0 ), 0, 2, 1 );
			}
			boolean wide = GameState.menuState == 137 && ( tableMode == 1 || tableMode == 2 );
			int margin = wide ? 10 : 5;
			if ( m != VISIBLE_ROWS ) {
				// 1: arrow up, 2: arrow down, 3: both
				int state_id = 0;
				int width = menuItems[ 2 ].getWidth();
				// The up arrow shows once scrollOffset reaches margin and the down arrow while
				// rows remain below, e.g. m 20 and margin 5: offset 0 gives 2, offset 10 gives 3,
				// offset 16 gives 1.
				if ( scrollOffset > margin - 1 ) {
					state_id++;
				}
				if ( scrollOffset < m - margin ) {
					state_id = ( state_id == 1 ) ? 3 : 2;
				}
				// Subtraction binds tighter than the shift, so this centres the arrow image on the
				// 128-pixel width.
				final int x = 128 - width >> 1;
				switch ( state_id ) {
					case 1:
						menuItems[ 2 ].drawPart( graphics,
								37,
								x,
								56,
								0 );
						break;
					case 2:
						menuItems[ 2 ].drawPart( graphics,
								38,
								x,
								141,
								0 );
						break;
					case 3:
						menuItems[ 2 ].drawPart( graphics,
								37,
								x,
								56,
								0 );
						menuItems[ 2 ].drawPart( graphics,
								38,
								x,
								141,
								0 );
						break;
					default:
						break;
				}
			} else if ( state == 3 ) {
				GameState.drawMarker( 61,
						32 - ( m > VISIBLE_ROWS ? 16 : 0 )
								- ( shift > 0 ? 3 : -26 ),
						( measureText( title, 0 ) >> 1 ) + 10,
						1 );
			}
			graphics.setColor( 0 );
			for ( int i = 0; i < 7; i++ ) {
				// Seven headers sit 13 pixels apart from x 41, with the sixth nudged 2 pixels
				// left.
				drawTextBox( graphics, getString( headerIds[ i ] ), X_POS + P_WIDTH * i - ( i == 5 ? 2 : 0 ), Y_POS - shift, 0, 2, 1 );
			}
			
			// Keeps the last page full in this view by capping the offset at m - 4.
			if ( state == 1 && b && viewMode == 1 && scrollOffset > m - 4 ) {
				scrollOffset = m - 4;
			}
			graphics.setColor( 0 );
			for ( int i = 0; i < lineCount; i++ ) {
				Archive.drawLine( graphics, lineLeft + 1, lineTop
						+ i * lineSpacing, lineWidth + lineLeft,
						lineTop + i * lineSpacing );
			}
			
			int max = 0;
			if ( m > VISIBLE_ROWS ) {
				// Draws 9 rows when shifted or 5 when not, cut to the rows left: m 20, shifted,
				// offset 14 gives 23 > 20, so 6 rows.
				max = ( shift > 0 ? 9 : 5 ) + scrollOffset > m ? ( m - scrollOffset ) : ( shift > 0 ? 9 : 5 );
			} else {
				max = VISIBLE_ROWS;
			}
			for ( int cell = 0; cell < max; cell++ ) {
				int y1 = 68 + P_WIDTH * cell + 1 - shift;
				drawTeamIcon( graphics,
						teams[ groupIndex * m + abyte0[ cell + scrollOffset ] ],
						4,
						y1 - 2 + 4 );
				drawTextBox( graphics, "" + ( cell + 1 + scrollOffset ), 42,
						y1 + 4, 0, 2, 0 );
				drawTextBox( graphics, "" + teamName( teams[ groupIndex * m + abyte0[ cell + scrollOffset ] ] ),
						20, y1 + 4, 0, 1, 0 );
				for ( int col = 1; col < 4; col++ ) {
					drawTextBox( graphics, "" + teamStats[ groupIndex * m + abyte0[ cell + scrollOffset ] ][ col + 1 ], 42 + col
							* P_WIDTH, y1 + 4, 0, 2, 0 );
				}
				// Bytes 7 and 1 are masked with 255 so they print as 0 to 255 instead of negative.
				drawTextBox( graphics, "" + ( teamStats[ groupIndex * m + abyte0[ cell + scrollOffset ] ][ 7 ] & 255 ), 94,
						y1 + 4, 0, 2, 0 );
				short number = readShort( teamStats[ groupIndex * m + abyte0[ cell + scrollOffset ] ], 5 );
				
				drawTextBox( graphics, "" + number, 107,
						y1 + 4, 0, 2, 0 );
				
				drawTextBox( graphics, "" + ( teamStats[ groupIndex * m + abyte0[ cell + scrollOffset ] ][ 1 ] & 255 ), 120,
						y1 + 4, 0, 2, 0 );
			}
			return;
		} catch ( Exception ex ) {
			return;
		}
	}
	
	protected static void drawBracket( boolean revealAll, short[] ai, int round ) {
		// A null team array hides every name unless revealAll is set.
		boolean flag = ai == null;
		int top = 55;
		if ( GameState.menuState != IN_COMBAT ) {
			drawTextBox( graphics, getString( 642 ), 64, 28, 0, 2,
					1 );
			top = 40;
		}
		for ( int row = 0; row < 8; row++ ) {
			int y = top + 4 + row * 11;
			
			Archive.setClip( graphics,
					0,
					0,
					128,
					160 );
			short team = -1;
			String name;
			// A hidden slot leaves team at -1, so nothing is drawn in it; rows 0 to 7 fill the
			// left column and rows 8 to 15 the right.
			if ( !revealAll && ( flag || !Records.isKnown( ai[ bracket[ row ] ] ) ) ) {
				name = getString( 494 );
			} else {
				name = teamName( team = ai[ bracket[ row ] ] );
			}
			if ( team != -1 ) {
				drawTextBox( graphics, name, 18, y + 2, 0, 4, 0 );
				if ( !name.equals( getString( 494 ) ) ) {
					drawFlag( graphics, team, 23, y );
				}
			}
			Archive.setClip( graphics,
					0,
					0,
					128,
					160 );
			short otherTeam = -1;
			String otherName;
			if ( !revealAll && ( flag || !Records.isKnown( ai[ bracket[ row + 8 ] ] ) ) ) {
				otherName = getString( 494 );
			} else {
				otherName = teamName( otherTeam = ai[ bracket[ row + 8 ] ] );
			}
			if ( otherTeam != -1 ) {
				drawTextBox( graphics, otherName, 106, y + 2, 0, 1, 0 );
				if ( !otherName.equals( getString( 494 ) ) ) {
					drawFlag( graphics, otherTeam, 90, y );
				}
			}
		}
		
		for ( int l = 4; l > 0; l-- ) {
			// Round l draws 2 << (l - 1) stubs: 16, 8, 4, then 2 for the final.
			for ( int j2 = 0; j2 < 2 << l - 1; j2++ ) {
				// l2 moves the second pixel line down for the first two stubs of every four and up
				// for the other two.
				int l2 = j2 % 4 <= 1 ? 1 : -1;
				// h2 picks the left or right half, j3 is the matching direction sign
				int h2 = j2 % 2;
				int j3 = ( h2 << 1 ) - 1;
				// A round is drawn yellow when its first two bracket entries differ; the final
				// also needs this side's entry to match bracket[30] and round to be at least 6.
				if ( bracket[ roundOffsets[ 4 - l ] ] != bracket[ roundOffsets[ 4 - l ] + 1 ] ) {
					if ( l == 1 ) {
						graphics.setColor( 0xffff00 );
						if ( bracket[ h2 + 28 ] != bracket[ 30 ] || round < 6 ) {
							graphics.setColor( 0x336666 );
						}
					} else {
						graphics.setColor( 0xffff00 );
					}
				} else {
					graphics.setColor( 0x336666 );
				}
				
				int i9 = 10 * ( bracketLayout[ 4 - l ] - 1 ) + j2 / 2 * bracketLayout[ 4 + ( 4 - l ) ];
				int i10 = 10 * ( bracketLayout[ 4 - ( l - 1 ) ] - 1 ) + j2 / 2 / 2 * bracketLayout[ 4 + ( 4 - ( l - 1 ) ) ];
				// Scales the layout position by 11/18 using only integers: i9 20 gives 20 * 110 =
				// 2200, / 18 = 122, / 10 = 12.
				int i4 = i9 * 11 * 10 / 18 / 10;
				int k4 = i10 * 11 * 10 / 18 / 10;
				for ( int l4 = 0; l4 < 2; l4++ ) {
					// Left stubs run outward from x 39 to 45 in round 4, and right ones from 89 to
					// 83; each later round moves 5 pixels toward the centre.
					Archive.drawLine( graphics,
							5 + h2 * 118 - j3 * 35 - 5 * ( 4 - l ) * j3 + j3,
							top + 16 - 7 + i4 + l4 * l2,
							5 + h2 * 118 - j3 * 35 - 5 * ( 4 - l + 1 ) * j3,
							top + 16 - 7 + i4 + l4 * l2 );
				}
				
				if ( l != 1 ) {
					// A joining vertical is yellow when this entry equals the one the next round
					// took and that next round has started.
					if ( bracket[ 16
							+ ( 4 - l ) * ( 10 - 2 * ( 4 - l ) )
							+ h2
							* bracketLayout[ l - 2 ]
							+ j2
							/ 2
							/ 2 ] == bracket[ ( ( 4 - l ) * ( 10 - 2 * ( 4 - l ) ) << 1 )
									+ h2
									* bracketLayout[ l - 1 ]
									+ j2
									/ 2 ]
							&& bracket[ roundOffsets[ 5 - l ] ] != bracket[ roundOffsets[ 5 - l ] + 1 ] ) {
						graphics.setColor( 0xffff00 );
					} else {
						graphics.setColor( 0x336666 );
					}
					for ( int k5 = 0; k5 < 2; k5++ ) {
						Archive.drawLine( graphics,
								5 + h2 * 118 - j3 * 35 - 5 * ( 4 - l + 1 ) * j3 + k5 * j3,
								top + 16 - 7 + i4,
								5 + h2 * 118 - j3 * 35 - 5 * ( 4 - l + 1 ) * j3 + k5 * j3,
								top + 16 - 7 + k4 );
					}
					
				}
			}
		}
		
		int yy = top + 7 - 7 + 10 * ( bracketLayout[ 3 ] - 1 ) * 11 * 10 / 18 / 10 - 5;
		// The final marker x is 49 in cup stage 3 and 50 otherwise, and follows
		// GameState.selection in the combat menu.
		int xx = cupStage == 3 ? 49 : 50;
		if ( IN_COMBAT == GameState.menuState ) {
			xx = ( GameState.selection - 13 ) + 49;
		}
		
		menuItems[ 2 ].drawFrame( graphics,
				xx,
				58,
				yy,
				0,
				0,
				0 );
	}
	
	protected static void pressMenuItem( boolean flag, int i ) {
		if ( flag ) {
			// 1, 2 and 3 are the league, cup and tournament flags; the cup can only be marked
			// started from week 3, and that case returns without saving a snapshot.
			if ( !tournamentStarted && i == 3 ) {
				tournamentStarted = true;
			} else if ( !leagueStarted && i == 1 ) {
				leagueStarted = true;
			} else if ( !cupStarted && i == 2 && currentWeek >= 3 ) {
				cupStarted = true;
				return;
			}
			Records.saveSnapshot( i );
			return;
		}
		// A competition not yet started is rebuilt from scratch; a started one is restored from
		// its snapshot.
		if ( !tournamentStarted && i == 3 || !leagueStarted && i == 1 || !cupStarted && i == 2 ) {
			clearStats();
			if ( i == 1 ) {
				copyTileRow( teams,
						leagueIndex,
						false );
				teamCount = leagueTeamCount;
			} else if ( i == 2 ) {
				// Cup teams come from block leagueIndex - 5 for indices 10 and up, else from
				// leagueIndex >> 1, e.g. 7 gives block 3.
				if ( leagueIndex >= 10 ) {
					copyTileBlock( teams,
							leagueIndex - 5,
							false );
				} else {
					copyTileBlock( teams,
							leagueIndex >> 1,
							false );
				}
				teamCount = 16;
			} else {
				copyTileBlock( teams,
						8,
						false );
				teamCount = 32;
			}
			Records.saveSnapshot( i );
			return;
		}
		Records.restoreSnapshot( i );
	}
	
	public static void loadSlot( boolean flag, int slot, boolean flag3 ) {
		try {
			if ( flag ) {
				// Offsets the slot past the 13 base slots.
				slot += 13;
			}
			if ( flag3 ) {
				// With flag3 the slot is marked used and backed up, without loading anything.
				if ( slotUsed[ slot ] == 0 ) {
					slotUsed[ slot ] = 1;
				}
				Records.backupSlot( slot );
				return;
			}
			// An unused slot is first reset to defaults and backed up, so the read below loads
			// those defaults.
			if ( slotUsed[ slot ] == 0 ) {
				clearStats();
				lastResult = -1;
				roundIndex = 0;
				teamCount = 16;
				initPermutation();
				Records.backupSlot( slot );
			}
			
			int i1 = slot;
			try {
				// each slot record is 292 bytes: 3 header bytes, 32 x 8 stat bytes, 32 bracket bytes
				currentWeek = saveData[ i1 * 292 ];
				lastResult = saveData[ i1 * 292 + 1 ];
				roundIndex = saveData[ i1 * 292 + 2 ];
				for ( int li = 0; li < 32; li++ ) {
					System.arraycopy( saveData,
							i1 * 292 + 3 + ( li << 3 ),
							teamStats[ li ],
							0,
							8 );
				}
				System.arraycopy( saveData,
						i1 * 292 + 259,
						bracket,
						0,
						32 );
			} catch ( Exception exception ) {
			}
			
			if ( !flag ) {
				teamCount = counters[ slot ];
				return;
			}
			teamCount = 16;
			return;
		} catch ( Exception exception1 ) {
			return;
		}
	}
	
	private static void resetKeyBuffer() {
		for ( int i = 0; i < 6; i++ ) {
			keyBuffer[ i ] = -1;
		}
		
		keyCount = 0;
		lastKeyTime = clock;
	}
	
	public static void recordKey() {
		if ( keyCode != 0 ) {
			// A seventh key clears the buffer and becomes its first entry.
			if ( keyCount < 6 ) {
				lastKeyTime = clock;
				keyBuffer[ keyCount ] = keyCode;
				keyCount++;
				return;
			}
			resetKeyBuffer();
			
			lastKeyTime = clock;
			keyBuffer[ keyCount ] = keyCode;
			keyCount++;
			return;
		}
		// With no key held for more than 50 clock ticks, the partial sequence is dropped.
		if ( ( clock - lastKeyTime ) > 50L ) {
			resetKeyBuffer();
		}
	}
	
	public static boolean matchKeySequence( int[] aseq ) {
		// Needs exactly six stored keys and at least six in aseq; a match clears the buffer so it
		// fires once.
		if ( keyCount == 6 ) {
			for ( int i = 0; i < 6; i++ ) {
				if ( keyBuffer[ i ] != aseq[ i ] ) {
					return false;
				}
			}
			resetKeyBuffer();
			
			return true;
		}
		return false;
	}
	
	public static void drawBanner() {
		if ( showBanner ) {
			// Invalidates the 32x11 corner before repainting it as a grey panel with a string.
			Archive.invalidate( 0, 0, 32, 11 );
			drawFilledPanel( 0,
					0,
					32,
					11,
					0x454545 );
			drawTextBox( graphics, getString( 232 ), 1, 2, 0, 1, 3 );
		}
	}
	
	protected void hideNotify() {
		GameState.paused = true;
		GameState.stopRequested = true;
		stopPlayer();
		if ( screenState == 4 ) {
			// Swaps mode with savedMode, but when mode was 0 it takes the old saved value: mode 0,
			// saved 3 becomes mode 3, saved 0.
			int i = GameState.savedMode;
			GameState.savedMode = GameState.mode;
			if ( GameState.mode == 0 ) {
				GameState.mode = i;
			}
		}
		hidden = true;
		wasHidden = true;
		frameCounter = 0;
		
		// Unless auto-pause is disabled, screen 4 moves to state 2 and a pause screen, and
		// resumePending is set.
		if ( screenState == 4
				&& !GameState.noAutoPause ) {
			setState( 2 );
			Menu.setScreen( 8388608 );
			resumePending = true;
		}
	}
	
	protected void showNotify() {
		GameState.visible = true;
		wasShown = true;
		hidden = false;
		GameState.dirty = true;
		startPlayer();
		GameState.focused = true;
		GameState.ready = true;
		clearReady = true;
		
		if ( screenState == 4 ) {
			GameState.mode = GameState.savedMode;
		}
		
		if ( screenState == 5 && !infoShown ) {
			infoRefresh = true;
		}
		
		// These menu states keep their soft-key mode; all others reset it to 0.
		if ( GameState.menuState != 521 && GameState.menuState != 513
				&& GameState.menuState != 8388618 && GameState.menuState != 262
				&& GameState.menuState != 514 && GameState.menuState != 1048580
						&& GameState.menuState != 4194306 && GameState.menuState != 257
						&& GameState.menuState != 258 && GameState.menuState != 8388615
						&& GameState.menuState != 8388611 && GameState.menuState != 52 ) {
			softKeyMode = 0;
		}
		
		if ( GameState.replayMode ) {
			GameState.speedLevel = 2;
		}
		
		if ( GameState.menuState == 8388608 ) {
			GameState.selection = 0;
		}
		
		if ( ( GameState.menuState == 16384 && GameState.selection == 0 )
				|| GameState.menuState == 0 ) {
			GameState.cursorMode = 0;
		} else {
			GameState.cursorMode = 1;
		}
		
		// The listed menu states keep their scroll offset across the hide and show.
		if ( GameState.menuState != 513 && GameState.menuState != 257
				&& GameState.menuState != 8388615 && GameState.menuState != 1048580
				&& GameState.menuState != 8388618 && GameState.menuState != 262
				&& GameState.menuState != 52 ) {
			menuOffset = 0;
		}
		
		// Screens 1 and 9 force soft-key mode 1 after the reset above.
		if ( screenState == 1 ) {
			softKeyMode = 1;
		}
		
		if ( screenState == 9 ) {
			softKeyMode = 1;
		}
		
		if ( GameState.resetPending ) {
			GameState.cursorMode = 0;
			GameState.resetPending = false;
		}
		GameState.paintBlocked = false;
		
		if ( GameState.quitState == 4 ) {
			GameState.quitState = 3;
		}
		
		GameState.pendingEvents = 0;
		GameState.refreshState();
		
		// Screen 8 is entered again so its setup runs after returning.
		if ( screenState == 8 ) {
			setState( 8 );
		}
		Archive.invalidate( 0, 0, 128, 160 );
	}
	
	public static void moveToRandomSlot( int card ) {
		int i = randomRange( 0, cellCount - 1 );
		
		// Redraws until the index has fewer than 28 cells and is not excludedTeam, so at least one
		// such index must exist.
		while ( countRowCells( i ) >= 28
				|| i == excludedTeam ) {
			i = randomRange( 0, cellCount - 1 );
		}
		
		League.placeTeam( card,
				i );
	}
}
