/**
 * Builds fixed-size 27-byte game messages and queues them, and draws small menu widgets: input
 * fields, option rows and setting rows. It also reads values from shared engine tables.
 * queueMessage writes a per-type layout of shorts and ints through the GameEngine helpers, changes
 * unit state as a side effect, adds common trailer bytes (byte 16, phase at 18, turn at 19) and
 * hands the buffer to MessageHandler.enqueue. The static fields are state shared with the engine:
 * the message ring (messageQueue, queueHead, queueCount), the unit and amounts chosen in menus,
 * and the battle balance that type 25 stores and type 26 reads back. The drawing methods all paint
 * on GameEngine.graphics.
 */
public class GameState extends GameEngine {
	public static int screenState;
	static int selection;
	static int selectionCount;
	public static int offsetX;
	public static int offsetY;
	public static int areaWidth;
	public static int areaHeight;
	public static int rowCount;
	public static int columnCount;
	public static boolean needsRepaint;
	public static boolean enabled;
	public static int frame;
	static int selectedUnit;
	/**
	 * Ring of message buffers; getQueuedMessage indexes it modulo 50 from queueHead.
	 */
	public static byte[][] messageQueue;
	public static int queueHead;
	public static int queueCount;
	/**
	 * Battle balance from 0 to 4, computed by message type 25; type 26 reacts only to the extremes
	 * 0 and 4.
	 */
	public static int advantageLevel;
	/**
	 * Message being answered; types 2, 5, 6 and type 3 with source -1 copy its bytes 1 to 26
	 * before changing them.
	 */
	static byte[] currentMessage;
	public static int scrollPosition;
	static int pendingAmount;
	/**
	 * Written by type 7 as the attack value unless it is 0, in which case fallbackAttack is used.
	 */
	static int primaryAttack;
	static int fallbackAttack;
	static int attackLevel;
	/**
	 * drawInputField treats the field as settled once 1200 ms have passed since this time or
	 * inputConfirmed is set.
	 */
	static long inputStartTime;
	static boolean inputConfirmed;
	/**
	 * True only while drawInputField draws the text being edited.
	 */
	public static boolean drawingInputText;
	static int pendingLength;
	/**
	 * Per-side rows; type 26 reads element 0 of the local side's row and of the other side's row
	 * as single bytes.
	 */
	static short[][] sideStats;
	/**
	 * Only the first markedUnitCount entries count for isMarked.
	 */
	static short[] markedUnits;
	static byte markedUnitCount;
	/**
	 * Each row lists bit indices into a unit's ability mask, tested by hasFlagInGroup.
	 */
	public static byte[][] flagGroups;

	// Builds a 27-byte message of the given type and hands it to the message handler.
	public static void queueMessage(int type, int source, int target, int subject, int mode, int value, int extra,
			int result, int flag, int amount, int bonus, int level, int tag) {
		// Common layout: type at byte 0, shorts at 1, 3, 23 and 25, int at 5, result and flag
		// bytes at 9 and 10, int at 11, byte 17, marker bytes 16, 20 and 22. Several types treat
		// -1 in a parameter as not given.
		int slot = 0;
		byte[] msg = new byte[27];
		// While 80 or more messages are queued, the head buffer is discarded from the handler and
		// handed to GameEngine.processMessage; msg then refers to that buffer.
		while (queueCount >= 80) {
			byte[] next;
			if (queueCount == 0) {
				next = null;
			} else {
				byte[] head = messageQueue[queueHead];
				MessageHandler.discard(0);
				next = head;
			}
			msg = next;
			GameEngine.processMessage(next, (byte) -1);
		}
		// A freshly allocated array has byte 0 equal to 0, so this copy can only happen when msg
		// came from the queue head above.
		for (; slot < 50; slot++) {
			if (msg[0] == -1) {
				System.arraycopy(messageQueue[slot], 0, msg, 0, msg.length);
				break;
			}
		}
		msg[0] = (byte) type;
		msg[20] = -1;
		// Index into GameEngine.combatants, or -1 outside a battle; types 12, 25 and 26 then leave
		// the combatant fields unwritten.
		int active = GameEngine.activeCombatant;
		switch (type) {
		// Request from the local player to the owner of selectedUnit with pendingAmount at 5; byte
		// 9 is 0 only on screen state 1048583.
		case 1: {
			msg[20] = -1;
			GameEngine.writeShort(msg, 1, (short) GameEngine.localPlayerId);
			GameEngine.writeShort(msg, 23, (short) GameEngine.getOwner(selectedUnit));
			GameEngine.writeShort(msg, 3, (short) selectedUnit);
			GameEngine.writeInt(msg, 5, pendingAmount);
			if (screenState == 1048583) {
				msg[9] = 0;
			} else {
				msg[9] = 1;
			}
			msg[10] = 1;
			GameEngine.setUnitMode(selectedUnit, 0);
			int unit = selectedUnit;
			int index = 0;
			// remember the unit in the recent list unless it is already there
			while (true) {
				// Entries keep the unit id in the low 14 bits and set 0x4000. If the count is 9,
				// it becomes 10, every entry shifts one place left dropping the first, the count
				// returns to 9 and the unit is stored at index 9.
				if (index >= GameEngine.recentUnits.length) {
					if (++GameEngine.recentUnitCount > 9) {
						for (int n = 0; n < GameEngine.recentUnits.length - 1; n++) {
							GameEngine.recentUnits[n] = GameEngine.recentUnits[n + 1];
						}
						GameEngine.recentUnitCount--;
					}
					GameEngine.recentUnits[GameEngine.recentUnitCount] = (short) (unit | 0x4000);
					break;
				}
				if ((GameEngine.recentUnits[index] & 0x3fff) == unit) {
					break;
				}
				index++;
			}
			GameEngine.selectUnit(selectedUnit);
			GameEngine.setUnitFlags(selectedUnit, 1);
			// The event goes to the owner read back from offset 23, the same value written above.
			GameEngine.addEvent(113, GameEngine.readShort(msg, 23), -1, source, selectedUnit, -1, -1, -1, -1, -1);
			break;
		}
		// Answers currentMessage. An owner of 65535 or more at offset 23 forces result 1 and
		// leaves before markUnit.
		case 2: {
			System.arraycopy(currentMessage, 1, msg, 1, 26);
			short unit = GameEngine.readShort(msg, 3);
			if ((GameEngine.readShort(msg, 23) & 0xffff) >= 65535) {
				msg[9] = 1;
				break;
			}
			int current = GameEngine.readInt(msg, 5);
			int limit = GameEngine.getUnitValue(unit);
			if (subject != -1) {
				current = subject;
				GameEngine.writeInt(msg, 5, subject);
			}
			// With flag 1 the result is 1 when the amount reaches the unit value. A previous
			// result of 2 gives a coin flip above 90 percent and 0 otherwise. With limit 1000, 950
			// is a coin flip and 900 gives 0.
			if (msg[10] == 1) {
				if (current >= limit) {
					msg[9] = 1;
				} else if (msg[9] == 2) {
					if (current > limit * 9 / 10) {
						msg[9] = (byte) ((GameEngine.random.nextInt() & 1) == 0 ? 0 : 1);
					} else {
						msg[9] = 0;
					}
				} else {
					msg[9] = 0;
				}
			}
			// markUnit gets 2 for result 0 and 1 for anything else.
			int status = 1;
			if (msg[9] == 0) {
				status = 2;
			}
			GameEngine.markUnit(unit, status);
			msg[20] = -1;
			break;
		}
		// With source -1 the copied message keeps its fields but rank and points stay 0, so bytes
		// 17 and 11 to 14 are overwritten with zeros.
		case 3: {
			int rank = 0;
			int points = 0;
			if (source == -1) {
				System.arraycopy(currentMessage, 1, msg, 1, 26);
			} else {
				GameEngine.writeShort(msg, 1, (short) GameEngine.localPlayerId);
				GameEngine.writeShort(msg, 23, (short) GameEngine.getOwner(source));
				GameEngine.writeShort(msg, 3, (short) source);
				points = target;
				rank = subject;
				if (value != -1) {
					msg[10] = (byte) value;
				} else {
					msg[10] = 1;
				}
				if (extra != -1) {
					GameEngine.writeInt(msg, 5, extra);
				}
			}
			msg[17] = (byte) rank;
			GameEngine.writeInt(msg, 11, points);
			msg[20] = -1;
			break;
		}
		case 4: {
			// For the local player the cost is half the unit's stat value capped at the source's
			// funds: value 500 and funds 200 give 200. Otherwise it is getUnitValue.
			int cost = 0;
			if (target == GameEngine.localPlayerId) {
				msg[10] = 1;
				int half = UnitStats.getValue(subject, false) / 2;
				if (msg[10] == 1) {
					if (half > GameEngine.getFunds(source)) {
						cost = GameEngine.getFunds(source);
					} else {
						cost = half;
					}
				}
				// Keeps the low four flag bits and sets 0x10 and 0x80.
				GameEngine.setUnitFlags(subject, GameEngine.getUnitFlags(subject) & 0xf | 0x10 | 0x80);
			} else {
				cost = GameEngine.getUnitValue(subject);
			}
			GameEngine.writeShort(msg, 1, (short) source);
			GameEngine.writeShort(msg, 23, (short) target);
			GameEngine.writeShort(msg, 3, (short) subject);
			GameEngine.writeInt(msg, 5, cost);
			msg[9] = -1;
			msg[20] = -1;
			break;
		}
		case 5: {
			System.arraycopy(currentMessage, 1, msg, 1, 26);
			int owner = GameEngine.readShort(msg, 23) & 0xffff;
			short unit = GameEngine.readShort(msg, 3);
			int base = UnitStats.getValue(unit, false);
			// Limit is base plus 30 percent: base 1000 gives 1300.
			int limit = base + base * 3 / 10;
			int stored = GameEngine.readInt(msg, 5);
			if (owner == GameEngine.localPlayerId) {
				int offered = stored;
				if (subject != -1) {
					offered = subject;
				}
				GameEngine.writeInt(msg, 5, offered);
				if (msg[10] == 1) {
					if (offered <= limit) {
						msg[9] = -1;
					} else {
						msg[9] = 0;
					}
				}
			} else if (msg[10] == 1) {
				// For a remote owner, at least the limit gives -1, at least 80 percent of it (1040
				// for 1300) a coin flip, and below that 0.
				if (stored >= limit) {
					msg[9] = -1;
				} else if (stored >= (limit << 3) / 10) {
					msg[9] = (byte) ((GameEngine.random.nextInt() & 1) == 0 ? 0 : -1);
				} else {
					msg[9] = 0;
				}
			}
			if ((GameEngine.readShort(msg, 23) & 0xffff) == GameEngine.localPlayerId) {
				GameEngine.markUnit(unit, 1);
			}
			break;
		}
		case 6: {
			System.arraycopy(currentMessage, 1, msg, 1, 26);
			short unit = GameEngine.readShort(msg, 3);
			int owner = GameEngine.readShort(msg, 1) & 0xffff;
			int receiver = GameEngine.readShort(msg, 23) & 0xffff;
			int roll = GameEngine.randomRange(1, 5);
			int unitValue = UnitStats.getValue(unit, true);
			GameEngine.writeInt(msg, 11, unitValue);
			// A blocked unit gets chance 0 and leaves before markUnit is called.
			if (receiver == GameEngine.localPlayerId && MessageHandler.isBlocked(unit, owner)) {
				msg[15] = 0;
				msg[17] = (byte) roll;
				break;
			}
			if (msg[10] == 1) {
				// A chance of 45 or more is kept, 40 to 44 is kept half the time, and lower
				// chances become 0.
				int chance;
				if ((chance = MessageHandler.computeChance(unit, unitValue, roll, GameEngine.readShort(msg, 23) & 0xffff,
						GameEngine.readShort(msg, 1) & 0xffff, false)) >= 45) {
					msg[15] = (byte) chance;
				} else if (chance >= 40) {
					msg[15] = (GameEngine.random.nextInt() & 1) == 0 ? (byte) chance : (byte) 0;
				} else {
					msg[15] = 0;
				}
			}
			msg[17] = (byte) roll;
			if (receiver == GameEngine.localPlayerId) {
				GameEngine.markUnit(unit, 3);
			}
			break;
		}
		case 7: {
			int owner = GameEngine.getOwner(source);
			GameEngine.writeShort(msg, 1, (short) owner);
			GameEngine.writeShort(msg, 23, (short) owner);
			GameEngine.writeShort(msg, 3, (short) source);
			int attack;
			// Assignment and test together: primaryAttack is used unless it is 0.
			if ((attack = primaryAttack) == 0) {
				attack = fallbackAttack;
			}
			GameEngine.writeInt(msg, 11, attack);
			msg[17] = (byte) (attackLevel + 1);
			break;
		}
		case 12:
			msg[1] = (byte) GameEngine.battleId;
			msg[2] = (byte) GameEngine.battleStage;
			msg[17] = 4;
			if (active != -1) {
				int first;
				// The local combatant goes to offset 3 when attacking and to 5 otherwise, so
				// offset 3 always holds the attacking side.
				int second = (first = GameEngine.isAttacker ? 3 : 5) == 3 ? 5 : 3;
				GameEngine.writeShort(msg, first, GameEngine.combatants[active]);
				GameEngine.writeShort(msg, second, GameEngine.combatants[GameEngine.otherCombatant]);
				GameEngine.lastOtherCombatant = GameEngine.combatants[GameEngine.otherCombatant];
			}
			break;
		case 15:
			GameEngine.writeShort(msg, 1, (short) source);
			msg[3] = (byte) GameEngine.randomRange(0, 2);
			msg[17] = 4;
			break;
		case 18:
		case 19:
			GameEngine.writeShort(msg, 1, (short) source);
			break;
		case 21:
			msg[0] = (byte) type;
			GameEngine.writeInt(msg, 1, source);
			msg[17] = 4;
			break;
		case 23: {
			msg[0] = (byte) type;
			int owner;
			if ((owner = GameEngine.getOwner(source)) >= 65535) {
				owner = GameEngine.localPlayerId;
			}
			GameEngine.writeShort(msg, 1, (short) owner);
			GameEngine.writeShort(msg, 23, (short) owner);
			GameEngine.writeShort(msg, 3, (short) source);
			msg[17] = 4;
			if (mode == 1) {
				if (type == 23 && owner == GameEngine.localPlayerId) {
					int link;
					// getCarrier packs the carrier above bit 8 and the cargo slot in the low byte:
					// 0x0305 gives carrier 3 and slot 5.
					int carrier = (link = GameEngine.getCarrier(source)) >> 8 & 0xffff;
					GameEngine.transferUnit(carrier, link & 0xff, carrier, GameEngine.getCargoSlot(carrier));
					GameEngine.setUnitFlags(source, 2);
				} else {
					GameEngine.markUnit(source, 2);
				}
				msg[20] = 0;
			}
			break;
		}
		case 24:
			GameEngine.writeShort(msg, 1, (short) source);
			GameEngine.writeShort(msg, 23, (short) target);
			GameEngine.writeShort(msg, 3, (short) subject);
			GameEngine.writeInt(msg, 5, mode);
			msg[17] = 4;
			// Keeps the low four bits, sets 0x20 and clears 0x80.
			GameEngine.setUnitFlags(subject, (GameEngine.getUnitFlags(subject) & 0xf | 0x20) & 0x7f);
			break;
		case 25:
			if (active != -1) {
				GameEngine.writeShort(msg, 1, GameEngine.combatants[active]);
				GameEngine.writeShort(msg, 3, GameEngine.combatants[GameEngine.otherCombatant]);
				byte ownPower = GameEngine.getUnitPower(GameEngine.combatants[active]);
				byte otherPower = GameEngine.getUnitPower(GameEngine.combatants[GameEngine.otherCombatant]);
				// The attacking side's power gains a fifth, rounded down by integer division.
				if (GameEngine.isAttacker) {
					ownPower += ownPower / 5;
				} else {
					otherPower += otherPower / 5;
				}
				// Balance runs from 0 (own side more than 6 ahead) to 4 (other side more than 6
				// ahead); 2 means within 3. Own 10 as attacker becomes 12, so other 19 gives 4 and
				// other 16 gives 3.
				int balance = 2;
				if (otherPower > ownPower + 6) {
					balance = 4;
				} else if (otherPower > ownPower + 3) {
					balance = 3;
				} else if (ownPower > otherPower + 6) {
					balance = 0;
				} else if (ownPower > otherPower + 3) {
					balance = 1;
				}
				advantageLevel = balance;
				msg[5] = (byte) balance;
				// Same per-player record stride of 10 that getPlayerRank reads at 35 plus 10 times
				// the player.
				int offset = 35 + 10 * GameEngine.combatants[GameEngine.otherCombatant];
				msg[6] = GameEngine.playerData[offset];
				msg[7] = (byte) GameEngine.battleId;
			}
			break;
		case 26:
			if (active != -1) {
				GameEngine.writeShort(msg, 1, GameEngine.combatants[active]);
				GameEngine.writeShort(msg, 3, GameEngine.combatants[GameEngine.otherCombatant]);
				// Byte 5 is written only for the extreme balances 4 and 0.
				if (advantageLevel == 4) {
					msg[5] = 0;
				} else if (advantageLevel == 0) {
					msg[5] = 1;
				}
				msg[6] = (byte) GameEngine.battleId;
				msg[7] = (byte) sideStats[GameEngine.isAttacker ? 0 : 1][0];
				msg[8] = (byte) sideStats[GameEngine.isAttacker ? 1 : 0][0];
			}
			break;
		case 27:
		case 28:
		case 29:
			break;
		case 34:
			msg[0] = (byte) type;
			msg[20] = -1;
			break;
		case 61:
		case 62:
		case 63:
			msg[0] = (byte) type;
			GameEngine.writeShort(msg, 1, (short) source);
			GameEngine.writeShort(msg, 3, (short) value);
			GameEngine.writeInt(msg, 5, amount);
			msg[15] = (byte) extra;
			GameEngine.writeShort(msg, 23, (short) subject);
			GameEngine.writeShort(msg, 25, (short) target);
			msg[10] = (byte) flag;
			msg[17] = 4;
			break;
		case 116:
			msg[0] = (byte) type;
			GameEngine.writeShort(msg, 1, (short) source);
			GameEngine.writeShort(msg, 23, (short) target);
			GameEngine.writeShort(msg, 3, (short) subject);
			msg[25] = -1;
			msg[26] = 0;
			GameEngine.writeInt(msg, 5, amount);
			msg[9] = (byte) result;
			msg[10] = (byte) flag;
			GameEngine.writeInt(msg, 11, bonus);
			msg[17] = (byte) level;
			break;
		// extra is split low byte first into bytes 7 and 8. amount is stored in tenths, so 1234
		// becomes 123.
		default:
			msg[0] = (byte) type;
			GameEngine.writeShort(msg, 1, (short) source);
			GameEngine.writeShort(msg, 23, (short) target);
			GameEngine.writeShort(msg, 3, (short) subject);
			GameEngine.writeShort(msg, 25, (short) mode);
			GameEngine.writeShort(msg, 5, (short) value);
			msg[7] = (byte) extra;
			msg[8] = (byte) (extra >> 8);
			msg[9] = (byte) result;
			msg[10] = (byte) flag;
			GameEngine.writeShort(msg, 11, (short) (amount / 10));
			msg[13] = (byte) bonus;
			msg[15] = (byte) level;
			msg[17] = 4;
			break;
		}
		// Later checks override this default, so their order matters: a type 3 message in phase 2
		// or 7, or with byte 15 equal to 1 and source below unitThreshold, ends with 2.
		if (mode == 1 && type > 0 && type <= 6) {
			msg[16] = 0;
		} else {
			msg[16] = -1;
		}
		if (type == 5 && source != -1) {
			msg[16] = 0;
		}
		if (type == 3 && (GameEngine.gamePhase == 2 || GameEngine.gamePhase == 7)) {
			msg[16] = 2;
		}
		if (type == 3 && msg[15] == 1 && source < GameEngine.unitThreshold) {
			msg[16] = 2;
		}
		msg[18] = (byte) GameEngine.gamePhase;
		msg[19] = (byte) GameEngine.turnNumber;
		// The tag byte is written only for types 108 to 119.
		if (type >= 108 && type <= 119) {
			msg[22] = (byte) tag;
		}
		MessageHandler.enqueue(msg);
		// Flush happens only when the count is exactly 50 after enqueueing, on screen state 133 or
		// 1030.
		if (queueCount == 50 && (screenState == 133 || screenState == 1030)) {
			Session.flush();
		}
	}

	public static byte[] getQueuedMessage(int offset) {
		// Offset counts from the head and wraps at 50: head 48 and offset 3 give index 1. The
		// offset is not checked against queueCount.
		int index = (offset + queueHead) % 50;
		return messageQueue[index];
	}

	public static void discardMessage(int index) {
		MessageHandler.discard(index);
	}

	public static void drawInputField(String label, String text, int labelX, int textX, int y, boolean editing) {
		GameEngine.drawText(GameEngine.graphics, label, labelX, y, 0, 1, 0);
		GameEngine.textWidth(label, 0);
		GameEngine.graphics.setColor(16711680);
		if (editing) {
			// Before settling, typed positions are hidden so the fresh text stands alone.
			long elapsed = System.currentTimeMillis() - inputStartTime;
			int settled = 0;
			if (elapsed > 1200L || inputConfirmed) {
				settled = 1;
			}
			int length = text.length();
			// underline the empty positions of the eight-character field, with a blinking cursor
			for (int pos = 0; pos < 8; pos++) {
				int hidden = 0;
				// hidden 1 suppresses the underline. frameCounter % 9 up to 5 makes the cursor
				// phase last 6 of every 9 frames. A full field of 8 shows no underline at all.
				if (settled == 0) {
					hidden = pos == length && GameEngine.frameCounter % 9 <= 5 || pos < length ? 1 : 0;
				} else if (length == 0 && GameEngine.frameCounter % 9 <= 5 && pos == 0) {
					hidden = 1;
				} else if (length == 8) {
					hidden = 1;
				} else if ((pos < length || pos == length && GameEngine.frameCounter % 9 <= 5) && length != 0) {
					hidden = 1;
				}
				if (hidden == 0) {
					// Positions start where the typed text ends and step 5 pixels each; each
					// underline is 5 pixels wide, 5 below y.
					GraphicsUtil.drawLine(GameEngine.graphics,
							textX + (length == 0 ? 0 : GameEngine.textWidth(text.substring(0, length), 0) - GameEngine.charSpacing)
									+ (pos - text.length()) * 5,
							y + 5,
							textX + (length == 0 ? 0 : GameEngine.textWidth(text.substring(0, length), 0) - GameEngine.charSpacing)
									+ (pos - text.length()) * 5 + 5,
							y + 5);
				}
			}
			drawingInputText = true;
			GameEngine.drawText(GameEngine.graphics, text, textX, y, 0, 1, 1);
			drawingInputText = false;
			return;
		}
		GameEngine.drawText(GameEngine.graphics, text, textX, y, 0, 1, 0);
	}

	public static void drawOptionRow(String label, String value, int labelX, int y, int valueX, boolean selected,
			boolean highlighted) {
		// Background style 1 marks the highlighted row and is drawn 3 pixels above the text.
		if (highlighted) {
			drawRowBackground(y - 3, 1);
		} else {
			drawRowBackground(y - 3, 2);
		}
		if (screenState == 512) {
			drawOptionRowAt(label, value, labelX, y, valueX, selected, false, highlighted);
			return;
		}
		drawOptionRowAt(label, value, labelX, y, valueX, selected, false, highlighted);
	}

	public static void drawOptionRowAt(String label, String value, int labelX, int y, int valueX, boolean selected,
			boolean centered, boolean highlighted) {
		GameEngine.getString(564);
		// The label matching string 481 is drawn through drawLabel instead of plain text.
		if (label.equals(GameEngine.getString(481))) {
			GameEngine.drawLabel(GameEngine.graphics, label, labelX, y - 2, 40, 5, 0, 4);
		} else {
			GameEngine.drawText(GameEngine.graphics, label, labelX, y, 0, 1, highlighted ? 1 : 0);
		}
		// Centered mode moves the value to x 64 on the line below, one font height plus 4 lower.
		if (centered) {
			valueX = 64;
			y += GameEngine.fontHeights[0] + 4;
		}
		int width = GameEngine.textWidth(value, 0);
		GameEngine.getString(564);
		GameEngine.graphics.setColor(6842729);
		if (selected) {
			int offsetY = -2;
			if (screenState == 1048584 || screenState == 73) {
				offsetY = 0;
			}
			// arrows on both sides of the selected value
			GameEngine.sprites[2].drawFrame(GameEngine.graphics, 36, valueX - (width >> 1) - 5 - 2, y + offsetY + 1, 0);
			GameEngine.sprites[2].drawFrame(GameEngine.graphics, 35, valueX + (width >> 1) + 3 + 1, y + offsetY + 1, 0);
		}
		GameEngine.drawText(GameEngine.graphics, value, valueX, y, 0, 2, selected ? 1 : 0);
	}

	public static void drawSettingRow(String label, String value, int y, boolean selected) {
		int width = GameEngine.textWidth(value, 0);
		GameEngine.drawText(GameEngine.graphics, label, 3, y, 0, 1, selected ? 1 : 0);
		GameEngine.drawText(GameEngine.graphics, value, 65, y, 0, 1, selected ? 1 : 0);
		// The left arrow sits at a fixed x of 56, and the right one 4 pixels past the value's end.
		if (selected) {
			GameEngine.sprites[2].drawFrame(GameEngine.graphics, 36, 56, y - 2, 0);
			GameEngine.sprites[2].drawFrame(GameEngine.graphics, 35, width + 65 + 4, y - 2, 0);
		}
	}

	public static int lookupTableValue(int category, int index, int column) {
		int row = 0;
		// Each category starts at its own row; rows are 64 entries wide with a 2-entry offset.
		// Category 2, index 1, column 3 reads entry 62 * 64 + 5 = 3973. Unknown categories read
		// row 0.
		switch (category) {
		case 1:
			row = index + 13;
			break;
		case 2:
			row = index + 61;
			break;
		case 3:
			row = index;
			break;
		case 4:
			row = index + 24;
			break;
		default:
			break;
		}
		return GameEngine.dataTable[(row << 6) + column + 2];
	}

	public static int getPlayerRank(int player) {
		// Other players' ranks come from playerData byte 35 plus 10 per player: player 2 reads 55.
		if (player != GameEngine.localPlayerId) {
			return GameEngine.playerData[26 + player * 10 + 9];
		}
		return GameEngine.localPlayerRank;
	}

	public static boolean hasFlagInGroup(int unit, int group) {
		for (int index = 0; index < flagGroups[group].length; index++) {
			// True on the first listed bit the unit has set; an empty group gives false.
			if ((GameEngine.getUnitAbilities(unit) & 1 << flagGroups[group][index]) != 0) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMarked(int unit) {
		// The subtraction binds before the shift: activeFlagBit 3 tests mask 4. The markedUnits
		// list is checked only when that bit is clear.
		if ((GameEngine.getUnitAttribute(unit, 1) & 1 << GameEngine.activeFlagBit - 1) != 0) {
			return true;
		}
		for (int index = 0; index < markedUnitCount; index++) {
			if (unit == markedUnits[index]) {
				return true;
			}
		}
		return false;
	}
}
