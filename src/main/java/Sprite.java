import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	static int referenceWidth = 400;
	static int referenceHeight = 240;

	private static short[][] cacheSlots;
	private static int[] cacheCursor;
	private static int[] cacheSize;
	private static Sprite[][] cacheOwners;
	private static int savedTile;

	private int currentBank;
	private short[] transformParams;
	private short[] transformIndex;

	private int formatFlags;
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;
	private static int measuring = 0;

	private static boolean debugGc = true;

	private int frameCount;
	public int colorTableCount;
	private int loadFlags;

	private boolean hasTransparency;

	private byte[] frameWidth;
	private byte[] frameOffsetY;
	private byte[] frameOffsetX;
	private byte[] frameHeight;

	private int[] frameDataOffsets;

	private boolean hasAlpha;
	private byte[] compressedPixels;
	private int[][][] frameColors;

	private int[] frameColor;
	private byte[] drawModes;

	private byte[] frameRects;
	private short[] frameRectsWide;

	private byte[] anchorBytes;
	private short[] anchorShorts;
	private short[] cumulativeOffsets;
	private short[][] paletteTable;

	private int[] colorTableSizes;

	private short compressionType;
	private int[] huffmanMask;
	private int[] huffmanShift;

	private Image[][] bankImages;
	private int[][][] bankPixels;

	private int activePalette;

	private byte[] tileIndexBytes;
	private short[] tileIndexShorts;
	private byte[] tileFlags;

	private short[] tileXShorts;
	private short[] tileYShorts;
	private byte[] tileXBytes;
	private byte[] tileYBytes;
	private byte[] tileExtraBytes;

	private byte[] frameBank;

	private byte[] tileWidths;
	private short[] tileWidthsWide;

	private short[] tileStart;

	private byte[] spriteIdBytes;
	private short[] spriteIdShorts;
	private byte[] spriteFlags;
	private short[] spriteXShorts;
	private short[] spriteYShorts;
	private byte[] spriteXBytes;
	private byte[] spriteYBytes;
	private byte[] spriteAttr;

	private short[] cellOffsets;
	private short[] cellIndexShorts;
	private byte[] cellIndexBytes;

	private int drawHint;

	static int[] pixelBuffer;
	private static int[] secondaryPixelBuffer;
	private static int[] scratchPoint = new int[4];

	// transform code -> MIDP region transform
	private static int[] drawTransforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
	private static int[] mirrorXTable = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
	private static int[] mirrorYTable = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
	private static int[] rotateTable = new int[]{4, 5, 6, 7, 3, 2, 1, 0};

	private int loadIdx = -1;
	private static int textStart = -1;
	private static int textEnd = -1;
	private static int textLimit = -1;
	private static short[] wrapBuffer;
	int lineHeight;
	private int descent;
	private int baseline;
	private int leftBearing;
	private static int textHeight;
	private boolean boldMode = false;
	private short glyphCount;
	private short[][] glyphTable;
	private boolean underlineMode = false;
	public static int maxLineWidth;
	private int scalePercent = -1;

	static {
		// PNG signature and chunk tags
		byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
		byte[] ihdrTag = {73, 72, 68, 82};
		byte[] plteTag = {80, 76, 84, 69};
		byte[] trnsTag = {116, 82, 78, 83};
		byte[] idatTag = {73, 68, 65, 84};
		byte[] iendTag = {73, 69, 78, 68};
		byte[] rgbaHeader = {8, 6, 0, 0, 0};
		byte[] indexedHeader = {8, 3, 0, 0, 0};
		byte[] pngTrailer = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
		byte[] zlibHeader = {120, -100, 1};
	}

	public Sprite() {
		this.drawHint = -1;
	}

	final void releaseTempData() {
		this.frameOffsetX = null;
		this.frameOffsetY = null;
		this.frameWidth = null;
		this.frameHeight = null;
		this.tileIndexShorts = null;
		this.tileIndexBytes = null;
		this.tileWidthsWide = null;
		this.tileWidths = null;
		this.spriteIdShorts = null;
		this.spriteIdBytes = null;
		this.cellIndexShorts = null;
		this.cellIndexBytes = null;
		this.tileStart = null;
		this.frameRects = null;
		this.frameRectsWide = null;
		this.anchorBytes = null;
		this.anchorShorts = null;
		this.cumulativeOffsets = null;
		this.cellOffsets = null;
		if (this.paletteTable != null) {
			for (int index = 0; index < this.paletteTable.length; ++index) {
				this.paletteTable[index] = null;
			}

			this.paletteTable = null;
		}

		if (this.frameColors != null) {
			for (int index = 0; index < this.frameColors.length; ++index) {
				this.frameColors[index] = null;
			}

			this.frameColors = null;
		}

		if ((this.loadFlags & 1) != 0) {
			if (this.bankPixels != null) {
				for (int bank = 0; bank < this.bankPixels.length; ++bank) {
					if (this.bankPixels[bank] != null) {
						for (int frame = 0; frame < this.bankPixels[bank].length; ++frame) {
							this.bankPixels[bank][frame] = null;
						}

						this.bankPixels[bank] = null;
					}
				}

				this.bankPixels = null;
			}
		} else if (this.bankImages != null) {
			for (int bank = 0; bank < this.bankImages.length; ++bank) {
				this.bankImages[bank] = null;
			}

			this.bankImages = null;
		}
	}

	public final void loadFromBytes(byte[] data, int offset) {
		int colorMask = 16777215;
		if (data == null) {
			return;
		}
		try {
			if (debugGc) {
				System.gc();
			}

			// header: format flags at bytes 2..5, frame count at bytes 6..7
			this.formatFlags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
			int pos = 6;
			this.frameCount = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			if (this.frameCount > 0) {
				if ((this.formatFlags & 2) != 0) {
					this.frameOffsetX = new byte[this.frameCount];
					this.frameOffsetY = new byte[this.frameCount];
				}

				this.frameWidth = new byte[this.frameCount];
				this.frameHeight = new byte[this.frameCount];
				int shapeCount = 0;
				int paramCount = 0;
				short[][] shapeData = null;
				if ((this.formatFlags & 4) != 0) {
					this.frameBank = new byte[this.frameCount];
				}

				boolean hasColor = false;
				boolean hasOffset = false;
				boolean hasSize = false;

				for (int frame = 0; frame < this.frameCount; ++frame) {
					boolean hasArc = false;
					boolean hasPolygon = false;
					boolean hasGradient = false;
					if ((data[pos] & 255) == 0) {
						++pos;
						hasColor = false;
						hasOffset = true;
						hasSize = true;
						if ((this.formatFlags & 4) != 0) {
							this.frameBank[frame] = data[pos++];
						}
					} else if ((data[pos] & 255) == 255) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 1;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
					} else if ((data[pos] & 255) == 254) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 2;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
					} else if ((data[pos] & 255) == 253) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 5;
						hasColor = false;
						hasOffset = false;
						hasSize = true;
					} else if ((data[pos] & 255) == 252) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 3;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
						hasArc = true;
					} else if ((data[pos] & 255) == 251) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 4;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
						hasArc = true;
					} else if ((data[pos] & 255) == 250) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 6;
						hasColor = true;
						hasOffset = false;
						hasSize = false;
						hasPolygon = true;
					} else if ((data[pos] & 255) == 249) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 7;
						hasColor = true;
						hasOffset = false;
						hasSize = false;
						hasPolygon = true;
					} else if ((data[pos] & 255) == 248) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 8;
						hasColor = true;
						hasOffset = false;
						hasSize = true;
						hasPolygon = false;
					} else if ((data[pos] & 255) == 247) {
						++pos;
						this.allocTempTables(this.frameCount);
						this.drawModes[frame] = 9;
						hasColor = true;
						hasGradient = true;
						hasOffset = false;
						hasSize = true;
						hasPolygon = false;
					}

					if (hasColor) {
						this.frameColor[frame] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
					}

					if (hasGradient) {
						if (shapeData == null) {
							shapeData = new short[this.frameCount][];
						}

						short[] gradient = new short[3];
						int endColor = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
						gradient[0] = (short) endColor;
						gradient[1] = (short) (endColor >> 16);
						gradient[2] = (short) data[pos++];
						shapeData[frame] = gradient;
						++shapeCount;
						paramCount += 3;
					}

					if (hasOffset && (this.formatFlags & 2) != 0) {
						this.frameOffsetX[frame] = data[pos++];
						this.frameOffsetY[frame] = data[pos++];
					}

					if (hasSize) {
						this.frameWidth[frame] = data[pos++];
						this.frameHeight[frame] = data[pos++];
					}

					if (hasArc) {
						if (shapeData == null) {
							shapeData = new short[this.frameCount][];
						}

						short[] arc = new short[2];
						arc[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						arc[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						shapeData[frame] = arc;
						++shapeCount;
						paramCount += 2;
					}

					if (hasPolygon) {
						if (shapeData == null) {
							shapeData = new short[this.frameCount][];
						}

						short[] polygon = new short[4];
						polygon[0] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						polygon[1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						polygon[2] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						polygon[3] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
						shapeData[frame] = polygon;
						++shapeCount;
						paramCount += 4;
					}
				}

				if (shapeCount > 0) {
					this.transformParams = new short[paramCount];
					this.transformIndex = new short[shapeCount << 1];
					int packed = 0;
					short paramPos = 0;

					for (short frame = 0; frame < this.frameCount; ++frame) {
						int size = -1;
						if (this.drawModes[frame] == 3 || this.drawModes[frame] == 4) {
							size = 2;
						}

						if (this.drawModes[frame] == 6 || this.drawModes[frame] == 7) {
							size = 4;
						}

						if (this.drawModes[frame] == 9) {
							size = 3;
						}

						if (size > 0) {
							this.transformIndex[packed << 1] = frame;
							this.transformIndex[(packed << 1) + 1] = paramPos;

							for (int param = 0; param < size; ++param) {
								this.transformParams[paramPos] = shapeData[frame][param];
								++paramPos;
							}

							shapeData[frame] = null;
							++packed;
						}
					}
				}
			}

			int dataPos = this.readCells(this.readSprites(this.readModules(this.readTiles(pos, data), data), data), data);
			if (this.frameCount <= 0) {
				if (debugGc) {
					System.gc();
				}
				return;
			}

			if ((this.formatFlags & 0x1000000) != 0) {
				this.readPixelData(dataPos, data, colorMask, 1);
			}

			this.paletteTable = new short[16][];
			this.activePalette = -1;
			if ((this.formatFlags & 4096) != 0) {
				int moduleCount;
				if ((moduleCount = this.getTileCount()) > 0) {
					int rectPos = 0;
					if ((this.formatFlags & 1024) == 0 && (this.loadFlags & 4) == 0) {
						this.frameRects = new byte[moduleCount << 2];

						for (int module = 0; module < moduleCount; ++module) {
							this.computeBounds(scratchPoint, module, 0);
							this.frameRects[rectPos++] = (byte) scratchPoint[0];
							this.frameRects[rectPos++] = (byte) scratchPoint[1];
							this.frameRects[rectPos++] = (byte) (scratchPoint[2] - scratchPoint[0]);
							this.frameRects[rectPos++] = (byte) (scratchPoint[3] - scratchPoint[1]);
						}
					} else {
						this.frameRectsWide = new short[moduleCount << 2];

						for (int module = 0; module < moduleCount; ++module) {
							this.computeBounds(scratchPoint, module, 0);
							this.frameRectsWide[rectPos++] = (short) scratchPoint[0];
							this.frameRectsWide[rectPos++] = (short) scratchPoint[1];
							this.frameRectsWide[rectPos++] = (short) (scratchPoint[2] - scratchPoint[0]);
							this.frameRectsWide[rectPos++] = (short) (scratchPoint[3] - scratchPoint[1]);
						}
					}
				}
			} else if ((this.loadFlags & 4) != 0) {
				this.loadFlags &= ~4;
			}

			if (debugGc) {
				System.gc();
			}
			return;
		} catch (Exception e) {
			// malformed data leaves the sprite partly loaded
			return;
		}
	}

	private void allocTempTables(int count) {
		if (this.drawModes == null) {
			this.drawModes = new byte[count];

			for (int index = 0; index < count; ++index) {
				this.drawModes[index] = 0;
			}
		}

		if (this.frameColor == null) {
			this.frameColor = new int[count];
		}
	}

	private int readTiles(int pos, byte[] data) {
		short count;
		if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
			if ((this.formatFlags & 0x100000) != 0) {
				this.tileIndexShorts = new short[count];
			} else {
				this.tileIndexBytes = new byte[count];
			}

			if ((this.formatFlags & 0x400) != 0) {
				this.tileXShorts = new short[count];
				this.tileYShorts = new short[count];
			} else {
				this.tileXBytes = new byte[count];
				this.tileYBytes = new byte[count];
			}

			this.tileFlags = new byte[count];
			if ((this.formatFlags & 0x4000) != 0) {
				this.tileExtraBytes = new byte[count];
			}

			for (int tile = 0; tile < count; ++tile) {
				if ((this.formatFlags & 0x100000) != 0) {
					this.tileIndexShorts[tile] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				} else {
					this.tileIndexBytes[tile] = data[pos++];
				}

				if ((this.formatFlags & 0x400) != 0) {
					this.tileXShorts[tile] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					this.tileYShorts[tile] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				} else {
					this.tileXBytes[tile] = data[pos++];
					this.tileYBytes[tile] = data[pos++];
				}

				if ((this.formatFlags & 0x4000) != 0) {
					this.tileExtraBytes[tile] = data[pos++];
				}

				this.tileFlags[tile] = data[pos++];
			}
		}

		return pos;
	}

	private int readModules(int pos, byte[] data) {
		if ((this.formatFlags & 0x8000) != 0) {
			short anchorCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if ((this.formatFlags & 0x400) == 0) {
				this.anchorBytes = new byte[anchorCount << 2];
				System.arraycopy(data, pos, this.anchorBytes, 0, anchorCount << 2);
				pos += anchorCount << 2;
			} else {
				this.anchorShorts = new short[anchorCount << 2];
				int length = anchorCount << 2;

				for (int index = 0; index < length; ++index) {
					this.anchorShorts[index] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				}
			}
		}

		short count;
		if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
			if ((this.formatFlags & 0x800) != 0) {
				this.tileWidthsWide = new short[count];
			} else {
				this.tileWidths = new byte[count];
			}

			this.tileStart = new short[count];
			if ((this.formatFlags & 0x8000) != 0) {
				this.cumulativeOffsets = new short[count + 1];
			}

			short offset = 0;

			for (int module = 0; module < count; ++module) {
				if ((this.formatFlags & 0x800) != 0) {
					this.tileWidthsWide[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				} else {
					this.tileWidths[module] = data[pos++];
				}

				this.tileStart[module] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				if ((this.formatFlags & 0x8000) != 0) {
					this.cumulativeOffsets[module] = offset;
					offset += data[pos++];
				}
			}

			if ((this.formatFlags & 0x8000) != 0) {
				this.cumulativeOffsets[this.cumulativeOffsets.length - 1] = offset;
			}

			if ((this.formatFlags & 0x1000) == 0) {
				int length = count << 2;
				if ((this.formatFlags & 0x400) == 0) {
					this.frameRects = new byte[length];

					for (int index = 0; index < length; ++index) {
						this.frameRects[index] = data[pos++];
					}
				} else {
					this.frameRectsWide = new short[length];

					for (int index = 0; index < length; ++index) {
						this.frameRectsWide[index] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
				}
			}
		}

		return pos;
	}

	private int readSprites(int pos, byte[] data) {
		short count;
		if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
			if ((this.formatFlags & 0x200000) != 0) {
				this.spriteIdShorts = new short[count];
			} else {
				this.spriteIdBytes = new byte[count];
			}

			this.spriteFlags = new byte[count];
			if ((this.formatFlags & 0x40000) != 0) {
				this.spriteXShorts = new short[count];
				this.spriteYShorts = new short[count];
			} else {
				this.spriteXBytes = new byte[count];
				this.spriteYBytes = new byte[count];
			}

			this.spriteAttr = new byte[count];

			for (int sprite = 0; sprite < count; ++sprite) {
				if ((this.formatFlags & 0x200000) != 0) {
					this.spriteIdShorts[sprite] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				} else {
					this.spriteIdBytes[sprite] = data[pos++];
				}

				this.spriteFlags[sprite] = data[pos++];
				if ((this.formatFlags & 0x40000) != 0) {
					if ((this.formatFlags & 0x40000) == 0) {
						this.spriteXShorts[sprite] = (short) data[pos++];
						this.spriteYShorts[sprite] = (short) data[pos++];
					} else {
						this.spriteXShorts[sprite] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
						this.spriteYShorts[sprite] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
				} else {
					this.spriteXBytes[sprite] = data[pos++];
					this.spriteYBytes[sprite] = data[pos++];
				}

				this.spriteAttr[sprite] = data[pos++];
			}
		}

		return pos;
	}

	private int readCells(int pos, byte[] data) {
		short count;
		if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
			if ((this.formatFlags & 0x80000) != 0) {
				this.cellIndexShorts = new short[count];
			} else {
				this.cellIndexBytes = new byte[count];
			}

			this.cellOffsets = new short[count];

			for (int cell = 0; cell < count; ++cell) {
				if ((this.formatFlags & 0x80000) != 0) {
					this.cellIndexShorts[cell] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
				} else {
					this.cellIndexBytes[cell] = data[pos++];
				}

				this.cellOffsets[cell] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			}
		}

		return pos;
	}

	final void releasePixelData() {
		this.frameColors = null;
		this.compressedPixels = null;
		this.frameDataOffsets = null;
		if (debugGc) {
			System.gc();
		}
	}

	public final int getSpriteFlags(int cell, int index) {
		return this.spriteFlags[this.cellOffsets[cell] + index] & 0xff;
	}

	final int getSpriteTransform(int cell, int index) {
		return this.spriteAttr[this.cellOffsets[cell] + index] & 0xf;
	}

	public final int getCellSpriteCount(int cell) {
		if ((this.formatFlags & 0x80000) != 0) {
			return this.cellIndexShorts[cell];
		}
		return this.cellIndexBytes[cell] & 0xff;
	}

	private int getModuleTileCount(int module) {
		if ((this.formatFlags & 0x800) != 0) {
			return this.tileWidthsWide[module];
		}
		return this.tileWidths[module] & 0xff;
	}

	private int getTileX(int tile) {
		if ((this.formatFlags & 0x400) != 0) {
			return this.tileXShorts[tile];
		}
		return this.tileXBytes[tile];
	}

	private int getTileY(int tile) {
		if ((this.formatFlags & 0x400) != 0) {
			return this.tileYShorts[tile];
		}
		return this.tileYBytes[tile];
	}

	final int getFrameRectWidth(int module) {
		if ((this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0) {
			return this.frameRects[(module << 2) + 2] & 0xff;
		}
		return this.frameRectsWide[(module << 2) + 2] & 0xffff;
	}

	final int getFrameRectHeight(int module) {
		if ((this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0) {
			return this.frameRects[(module << 2) + 3] & 0xff;
		}
		return this.frameRectsWide[(module << 2) + 3] & 0xffff;
	}

	final int getFrameRectX(int module) {
		if ((this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0) {
			return this.frameRects[module << 2];
		}
		return this.frameRectsWide[module << 2];
	}

	final int getFrameRectY(int module) {
		if ((this.formatFlags & 0x400) == 0 && (this.loadFlags & 4) == 0) {
			return this.frameRects[(module << 2) + 1];
		}
		return this.frameRectsWide[(module << 2) + 1];
	}

	private int getModuleTileIndex(int module, int index) {
		int tile = this.tileStart[module] + index;
		int flags = this.tileFlags[tile] & 0xff;
		int frame;
		if ((this.formatFlags & 0x100000) != 0) {
			frame = this.tileIndexShorts[tile];
		} else {
			frame = this.tileIndexBytes[tile] & 0xff;
		}
		if ((this.formatFlags & 0x100000) == 0) {
			frame |= (flags & 0xc0) << 2;
		}
		return frame;
	}

	private int getModuleTileFlags(int module, int index) {
		return this.tileFlags[this.tileStart[module] + index] & 0xff;
	}

	final int getTileXOffset(int module, int index) {
		return this.getTileX(this.tileStart[module] + index);
	}

	private int getTileYOffset(int module, int index) {
		return this.getTileY(this.tileStart[module] + index);
	}

	final int getSpriteId(int cell, int index) {
		int sprite = this.cellOffsets[cell] + index;
		int id;
		if ((this.formatFlags & 0x200000) != 0) {
			id = this.spriteIdShorts[sprite];
		} else {
			id = this.spriteIdBytes[sprite] & 0xff;
		}
		if ((this.formatFlags & 0x200000) == 0) {
			id |= (this.spriteAttr[sprite] & 0xc0) << 2;
		}
		return id;
	}

	// measures a module by a dry run of the drawing code
	private void computeBounds(int[] bounds, int module, int unused) {
		clipLeft = Integer.MAX_VALUE;
		clipTop = Integer.MAX_VALUE;
		clipRight = Integer.MIN_VALUE;
		clipBottom = Integer.MIN_VALUE;
		measuring = 1;
		this.drawFrame(null, module, 0, 0, 0, 0, 0);
		measuring = 0;
		bounds[0] = clipLeft;
		bounds[1] = clipTop;
		bounds[2] = clipRight;
		bounds[3] = clipBottom;
	}

	final Image getBankImage(int frame, int bank) {
		if (this.bankImages != null && bank >= 0 && bank < this.bankImages.length && this.bankImages[bank] != null && frame >= 0 && frame < this.bankImages[bank].length) {
			return this.bankImages[bank][frame];
		}
		return null;
	}

	final Object getPalette(int bank) {
		return this.getBankPalette(0, bank);
	}

	private Object getBankPalette(int group, int bank) {
		if (bank >= 0 && bank < this.colorTableCount && this.frameColors != null && bank < this.frameColors[group].length) {
			return this.frameColors[group][bank];
		}
		return null;
	}

	final int getCellCount() {
		if ((this.formatFlags & 0x80000) != 0) {
			if (this.cellIndexShorts == null) {
				return 0;
			}
			return this.cellIndexShorts.length;
		}
		if (this.cellIndexBytes == null) {
			return 0;
		}
		return this.cellIndexBytes.length;
	}

	final int getTileCount() {
		if ((this.formatFlags & 0x800) != 0) {
			if (this.tileWidthsWide == null) {
				return 0;
			}
			return this.tileWidthsWide.length;
		}
		if (this.tileWidths == null) {
			return 0;
		}
		return this.tileWidths.length;
	}

	private int getFrameDataOffset(int frame) {
		if (this.frameDataOffsets != null) {
			return this.frameDataOffsets[frame];
		}
		return -1;
	}

	public final int[] getAnchorPoints(int module, int[] unused, int unused1, int unused2) {
		int tileCount = this.getModuleTileCount(module);
		int markerCount = 0;
		for (int index = 0; index < tileCount; index++) {
			int frame = this.getModuleTileIndex(module, index);
			if ((this.getModuleTileFlags(module, index) & 0x10) == 0 && (this.drawModes != null ? this.drawModes[frame] : (byte) 0) == 5) {
				markerCount++;
			}
		}
		if (markerCount > 0) {
			int pos = 0;
			int[] points = new int[markerCount << 1];
			int count = this.getModuleTileCount(module);
			for (int index = 0; index < count; index++) {
				int frame = this.getModuleTileIndex(module, index);
				if ((this.getModuleTileFlags(module, index) & 0x10) == 0 && (this.drawModes != null ? this.drawModes[frame] : (byte) 0) == 5) {
					points[pos] = this.getTileXOffset(module, index);
					points[pos + 1] = this.getTileYOffset(module, index);
					pos += 2;
				}
			}
			return points;
		}
		return null;
	}

	public static int[] getScratchPixels(int[] pixels) {
		if (pixels != null && pixels == pixelBuffer) {
			if (pixels != null && pixels == secondaryPixelBuffer) {
				return null;
			}
			if (secondaryPixelBuffer == null) {
				secondaryPixelBuffer = new int[6400];
			}
			return secondaryPixelBuffer;
		}
		if (pixelBuffer == null) {
			pixelBuffer = new int[6400];
		}
		return pixelBuffer;
	}

	final void setPalette(int bank, int[] palette) {
		this.frameColors[0][bank] = palette;
	}

	private static boolean isVisible(Graphics graphics, int x, int y, int width, int height) {
		int clipX = Renderer.clipOrigin(graphics, true);
		int clipY = Renderer.mirroredClipOrigin(graphics, true);
		int clipWidth = Renderer.clipSize(graphics, true);
		int clipHeight = Renderer.clipSpan(graphics, true);
		if ((Renderer.drawFlags & 0x2000) != 0) {
			int scaleX = Renderer.getFadeValue();
			int scaleY = Renderer.getFadeTarget();
			width = width * scaleX / 100;
			height = height * scaleY / 100;
		} else if ((Renderer.drawFlags & 0x8000) != 0) {
			return true;
		}
		return x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight;
	}

	public final void drawCellSprite(Graphics graphics, int cell, int index, int x, int y, int transform, int unused1, int unused2) {
		int sprite = this.cellOffsets[cell] + index;
		int id;
		if ((this.formatFlags & 0x200000) != 0) {
			id = this.spriteIdShorts[sprite];
		} else {
			id = this.spriteIdBytes[sprite] & 0xff;
		}
		if ((this.formatFlags & 0x200000) == 0) {
			id |= (this.spriteAttr[sprite] & 0xc0) << 2;
		}
		int offsetX = (this.formatFlags & 0x40000) != 0 ? (int) this.spriteXShorts[sprite] : (int) this.spriteXBytes[sprite];
		int offsetY = (this.formatFlags & 0x40000) != 0 ? (int) this.spriteYShorts[sprite] : (int) this.spriteYBytes[sprite];
		int spriteTransform = this.spriteAttr[sprite] & 0xf;
		if ((transform & 1) != 0) {
			spriteTransform = mirrorXTable[spriteTransform & 7] | spriteTransform & ~7;
			offsetX = -offsetX;
		}
		if ((transform & 2) != 0) {
			spriteTransform = mirrorYTable[spriteTransform & 7] | spriteTransform & ~7;
			offsetY = -offsetY;
		}
		if ((transform & 4) != 0) {
			spriteTransform = rotateTable[spriteTransform & 7] | spriteTransform & ~7;
			int swap = offsetX;
			offsetX = -offsetY;
			offsetY = swap;
		}
		if ((Renderer.drawFlags & 0x2000) != 0) {
			int scaleX = Renderer.getFadeValue();
			int scaleY = Renderer.getFadeTarget();
			offsetX = scaleX * offsetX / 100;
			offsetY = scaleY * offsetY / 100;
		}
		this.drawFrame(graphics, id, x + offsetX, y + offsetY, spriteTransform, 0, 0);
	}

	public final void drawFrame(Graphics graphics, int module, int x, int y, int transform, int arg4, int arg5) {
		this.drawModule(graphics, module, x, y, transform, arg4, arg5);
	}

	final void drawModule(Graphics graphics, int module, int x, int y, int transform, int arg4, int arg5) {
		int tileCount;
		if ((tileCount = this.getModuleTileCount(module)) > 0) {
			for (int index = 0; index < tileCount; index++) {
				int tile = this.tileStart[module] + index;
				int flags = this.tileFlags[tile] & 0xff;
				int frame;
				if ((this.formatFlags & 0x100000) != 0) {
					frame = this.tileIndexShorts[tile];
				} else {
					frame = this.tileIndexBytes[tile] & 0xff;
				}
				if ((this.formatFlags & 0x100000) == 0) {
					frame |= (flags & 0xc0) << 2;
				}
				if ((this.formatFlags & 0x4000) != 0 && (this.loadFlags & 0x10) == 0) {
					this.currentBank = this.tileExtraBytes[tile] & 0xff;
				}
				int rawFrame = frame;
				if ((flags & 0x10) == 0 && this.activePalette >= 0) {
					frame = this.paletteTable[this.activePalette][frame];
				}
				int width = 0;
				int height = 0;
				if ((flags & 0x10) == 0) {
					width = this.frameWidth[frame] & 0xff;
					height = this.frameHeight[frame] & 0xff;
				}
				int frameW = width;
				int frameH = height;
				int tileX = this.getTileX(tile);
				int tileY = this.getTileY(tile);
				if ((flags & 4) != 0) {
					int swap = width;
					width = height;
					height = swap;
				}
				if ((transform & 1) != 0) {
					flags = mirrorXTable[flags & 7] | flags & ~7;
					tileX = -tileX - width;
				}
				if ((transform & 2) != 0) {
					flags = mirrorYTable[flags & 7] | flags & ~7;
					tileY = -tileY - height;
				}
				if ((transform & 4) != 0) {
					flags = rotateTable[flags & 7] | flags & ~7;
					int swap = tileX;
					tileX = -tileY - height;
					tileY = swap;
				}
				if ((Renderer.drawFlags & 0x2000) != 0 && measuring != 1) {
					int scaleX = Renderer.getFadeValue();
					int scaleY = Renderer.getFadeTarget();
					tileX = scaleX * tileX / 100;
					tileY = scaleY * tileY / 100;
				}
				int drawX = x + tileX;
				int drawY = y + tileY;
				if ((flags & 0x10) != 0) {
					// the tile refers to another module
					this.drawFrame(graphics, frame, drawX, drawY, flags & 0xf, arg4, arg5);
				} else {
					this.drawFrameImage(graphics, rawFrame, drawX, drawY, flags & 0xf, frameW, frameH);
				}
			}
		}
	}

	final void drawFrameWithEffect(Graphics graphics, int module, int x, int y, int param) {
		Renderer.setDrawMode(13);
		Renderer.setDrawParam(param);
		this.drawFrame(graphics, module, x, y, 0, 0, 0);
		Renderer.restoreDrawState();
	}

	private int readPixelData(int pos, byte[] data, int colorMask, int unused) {
		if ((this.formatFlags & 0x1000000) != 0) {
			if (pos >= data.length) {
				return pos;
			}
			short paletteFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			byte paletteCount = 1;
			if ((this.formatFlags & 0x40000000) != 0) {
				paletteCount = (byte) data[pos++];
			}
			if (this.colorTableSizes == null) {
				this.colorTableSizes = new int[paletteCount];
			}
			for (int group = 0; group < paletteCount; group++) {
				this.colorTableCount = data[pos++] & 0xff;
				int colorCount;
				if ((colorCount = data[pos++] & 0xff) == 0) {
					colorCount = 256;
				}
				this.colorTableSizes[group] = colorCount;
				if (this.frameColors == null) {
					this.frameColors = new int[paletteCount][100][];
				}
				for (int bank = 0; bank < this.colorTableCount; bank++) {
					this.frameColors[group][bank] = new int[colorCount];
					int[] palette = this.frameColors[group][bank];
					if (paletteFormat == -30584) {
						// ARGB 8888
						for (int color = 0; color < colorCount; color++) {
							int argb;
							if (((argb = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
									+ ((data[pos++] & 0xff) << 24)) & ~0xffffff) != -16777216) {
								this.hasTransparency = true;
								if ((argb & ~0xffffff) != 0) {
									this.hasAlpha = true;
								}
							}
							palette[color] = argb;
						}
					} else if (paletteFormat == 17476) {
						// ARGB 4444
						for (int color = 0; color < colorCount; color++) {
							short packed;
							if (((packed = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) & 0xf000) != 61440) {
								this.hasTransparency = true;
								if ((packed & 0xf000) != 0) {
									this.hasAlpha = true;
								}
							}
							palette[color] = (packed & 0xf000) << 16 | (packed & 0xf000) << 12 | (packed & 0xf00) << 12 | (packed & 0xf00) << 8
									| (packed & 0xf0) << 8 | (packed & 0xf0) << 4 | (packed & 0xf) << 4 | packed & 0xf;
						}
					} else if (paletteFormat == 21781) {
						// ARGB 1555
						for (int color = 0; color < colorCount; color++) {
							short packed = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
							int alpha = -16777216;
							if ((packed & 0x8000) != 32768) {
								alpha = 0;
								this.hasTransparency = true;
							}
							int argb;
							if ((argb = alpha | (packed & 0x7c00) << 9 | (packed & 0x3e0) << 6 | (packed & 0x1f) << 3) == 16253176) {
								argb = 16711935;
							}
							palette[color] = argb;
						}
					} else if (paletteFormat == 25861) {
						// RGB 565
						for (int color = 0; color < colorCount; color++) {
							short packed = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
							int alpha = -16777216;
							if ((packed & 0xffff) == 63519) {
								alpha = 0;
								this.hasTransparency = true;
							}
							int argb;
							if ((argb = alpha | (packed & 0xf800) << 8 | (packed & 0x7e0) << 5 | (packed & 0x1f) << 3) == 16253176) {
								argb = 16711935;
							}
							palette[color] = argb;
						}
					} else if (paletteFormat == -30712) {
						// RGB 888, magenta is transparent
						this.hasAlpha = false;
						for (int color = 0; color < colorCount; color++) {
							int rgb;
							if ((rgb = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)) == 16711935) {
								this.hasTransparency = true;
							} else {
								rgb |= 0xff000000;
							}
							palette[color] = rgb;
						}
					}
				}
			}
			this.compressionType = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
			if (this.compressionType == -22976 || this.compressionType == -23978 || this.compressionType == -23198 || this.compressionType == 1443) {
				this.hasTransparency = true;
				this.hasAlpha = true;
			}
			if (this.compressionType == 25840 || this.compressionType == -22976) {
				if (this.huffmanMask == null) {
					this.huffmanMask = new int[paletteCount];
					this.huffmanShift = new int[paletteCount];
				}
				for (int group = 0; group < paletteCount; group++) {
					int remaining = this.colorTableSizes[group] - 1;
					this.huffmanMask[group] = 1;
					this.huffmanShift[group] = 0;
					while (remaining != 0) {
						remaining >>= 1;
						this.huffmanMask[group] <<= 1;
						this.huffmanShift[group]++;
					}
					this.huffmanMask[group]--;
				}
			}
			if (this.frameCount > 0) {
				this.frameDataOffsets = new int[this.frameCount];
				int total = 0;
				int start = pos;
				for (int frame = 0; frame < this.frameCount; frame++) {
					int size;
					if ((this.formatFlags & 0x80) != 0) {
						size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
								+ ((data[pos++] & 0xff) << 24);
					} else {
						size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
					this.frameDataOffsets[frame] = total;
					total += size;
					pos += size;
				}
				pos = start;
				this.compressedPixels = new byte[total];
				for (int frame = 0; frame < this.frameCount; frame++) {
					int size;
					if ((this.formatFlags & 0x80) != 0) {
						size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
								+ ((data[pos++] & 0xff) << 24);
					} else {
						size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
					}
					System.arraycopy(data, pos, this.compressedPixels, this.getFrameDataOffset(frame), size);
					pos += size;
				}
			}
		}
		return pos;
	}

	public final void prepareBank(int bank, int arg1, int arg2, int arg3) {
		this.ensureBank(bank);
		if (this.frameCount == 0) {
			return;
		}
		int lastFrame = this.frameCount - 1;
		if ((this.formatFlags & 0x1000008) != 0) {
			int previousBank = this.currentBank;
			this.currentBank = bank;
			if (debugGc) {
				System.gc();
			}
			for (int frame = 0; frame <= lastFrame; frame++) {
				if ((this.drawModes != null ? this.drawModes[frame] : (byte) 0) == 0) {
					int width = this.frameWidth[frame] & 0xff;
					int height = this.frameHeight[frame] & 0xff;
					int[] pixels;
					if (width > 0 && height > 0 && (pixels = this.decodeFrame(frame)) != null) {
						if (Renderer.effectsEnabled && (Renderer.drawFlags & 0x3f7e0) != 0) {
							pixels = Renderer.applyEffects(null, pixels, 0, 0, width, height, 0, this.hasTransparency, this.hasAlpha, false);
							width = Renderer.resultWidth;
							height = Renderer.resultHeight;
						}
						int size = width * height;
						if ((this.loadFlags & 1) == 0) {
							boolean translucent = false;
							for (int pixel = 0; pixel < size; pixel++) {
								if ((pixels[pixel] & ~0xffffff) != -16777216) {
									translucent = true;
									break;
								}
							}
							this.bankImages[bank][frame] = Image.createRGBImage(transformPixels(pixels, height, width, 4, null), height, width, translucent);
							continue;
						}
						if (this.bankPixels[bank][frame] == null || this.bankPixels[bank][frame].length != size) {
							this.bankPixels[bank][frame] = new int[size];
						}
						System.arraycopy(transformPixels(pixels, height, width, 4, null), 0, this.bankPixels[bank][frame], 0, size);
					}
				}
			}
			if (debugGc) {
				System.gc();
			}
			this.currentBank = previousBank;
		}
		if (debugGc) {
			System.gc();
		}
	}

	final void setBankImage(Image image, int frame, int bank) {
		if (this.bankImages != null) {
			if (bank >= 0 && bank < this.bankImages.length && this.bankImages[bank] != null && frame >= 0 && frame < this.bankImages[bank].length) {
				this.bankImages[bank][frame] = image;
			}
		}
	}

	private void ensureBank(int bank) {
		if ((this.loadFlags & 1) != 0) {
			if (this.bankPixels == null) {
				this.bankPixels = new int[this.colorTableCount][][];
			}
			if (this.bankPixels[bank] == null) {
				this.bankPixels[bank] = new int[this.frameCount][];
			}
		} else {
			if (this.bankImages == null) {
				this.bankImages = new Image[this.colorTableCount][];
			}
			if (this.bankImages[bank] == null) {
				this.bankImages[bank] = new Image[this.frameCount];
			}
		}
	}

	private int findShapeParams(int frame) {
		if (this.transformIndex != null) {
			for (int index = 0; index < this.transformIndex.length; index += 2) {
				if (this.transformIndex[index] == frame) {
					return this.transformIndex[index + 1];
				}
			}
		}
		return -1;
	}

	private int getDrawHeight(int frame, int transform) {
		int height = this.frameHeight[frame];
		if ((transform & 7) > 3) {
			height = this.frameWidth[frame];
		}
		if (height < 0) {
			height += 256;
		}
		if ((Renderer.drawFlags & 0x2000) != 0) {
			height = height * Renderer.getFadeTarget() / 100;
		}
		return height;
	}

	public final void drawFirstFrame(Graphics graphics, int unused, int x, int y, int unusedFlags) {
		int width = this.frameWidth[0] & 0xff;
		int height = this.frameHeight[0] & 0xff;
		scratchPoint[0] = width;
		scratchPoint[1] = height;
		this.renderFrame(graphics, 0, x, y, 0, scratchPoint);
	}

	public final void drawFrameImage(Graphics graphics, int frame, int x, int y, int transform, int width, int height) {
		scratchPoint[0] = width;
		scratchPoint[1] = height;
		this.renderFrame(graphics, frame, x, y, transform, scratchPoint);
	}

	private void renderFrame(Graphics graphics, int frame, int x, int y, int transform, int[] size) {
		int originalTransform = transform;
		if ((transform & 1) == 0 || (transform & 2) == 0) {
			if ((transform & 1) != 0) {
				transform = transform & ~1 | 2;
			} else if ((transform & 2) != 0) {
				transform = transform & ~2 | 1;
			}
		}
		// the screen is drawn rotated: screenX/screenY are the rotated coordinates
		int screenX = referenceHeight - y - this.getDrawHeight(frame, transform);
		int screenY = x;
		if (this.activePalette >= 0) {
			frame = this.paletteTable[this.activePalette][frame];
		}
		int width = size[0];
		int height = size[1];
		int drawHeight = height;
		int drawWidth = width;
		int stride = drawHeight;
		int rows = drawWidth;
		if ((transform & 4) != 0) {
			int swap = drawHeight;
			drawHeight = drawWidth;
			drawWidth = swap;
		}
		if ((this.drawModes != null ? this.drawModes[frame] : (byte) 0) != 0 && graphics != null) {
			if ((Renderer.drawFlags & 0x200) != 0) {
				graphics.setColor(Renderer.adjustColor(this.frameColor[frame]));
			} else if ((Renderer.drawFlags & 0x4000) != 0) {
				graphics.setColor(Renderer.colorTable[14][0]);
			} else {
				graphics.setColor(this.frameColor[frame]);
			}
			if ((Renderer.drawFlags & 0x2000) != 0) {
				int scaleX = Renderer.getFadeValue();
				int scaleY = Renderer.getFadeTarget();
				drawHeight = drawHeight * scaleX / 100;
				drawWidth = drawWidth * scaleY / 100;
			}
			switch (this.drawModes[frame]) {
				case 1: {
					int rectWidth = drawWidth - 1;
					int rectHeight = drawHeight - 1;
					if ((Renderer.drawFlags & 0x1000) != 0) {
						int alpha = Renderer.colorTable[12][1];
						Renderer.drawAlphaRect(graphics, x, y, rectWidth, rectHeight, this.frameColor[frame] & 0xffffff | alpha << 24);
						return;
					}
					Renderer.drawRect(graphics, x, y, rectWidth, rectHeight);
					return;
				}
				case 2: {
					if ((this.frameColor[frame] & ~0xffffff) != -16777216 && (this.frameColor[frame] & ~0xffffff) != 0) {
						if ((Renderer.drawFlags & 0x200) != 0) {
							Renderer.setFillColor(Renderer.adjustColor(this.frameColor[frame]));
							Renderer.fillAlphaRect(graphics, x, y, drawWidth, drawHeight);
							return;
						}
						Renderer.setFillColor(this.frameColor[frame]);
						Renderer.fillAlphaRect(graphics, x, y, drawWidth, drawHeight);
						return;
					}
					if ((Renderer.drawFlags & 0x1000) != 0) {
						int alpha = Renderer.colorTable[12][1];
						Renderer.setFillColor(this.frameColor[frame] & 0xffffff | alpha << 24);
						Renderer.fillAlphaRect(graphics, x, y, drawWidth, drawHeight);
						return;
					}
					Renderer.fillRect(graphics, x, y, drawWidth, drawHeight);
					return;
				}
				case 3:
				case 4: {
					int params;
					if ((params = this.findShapeParams(frame)) != -1) {
						int startAngle = this.transformParams[params];
						int arcAngle = this.transformParams[params + 1];
						if ((originalTransform & 1) != 0) {
							startAngle = 90 - startAngle;
						}
						if ((originalTransform & 2) != 0) {
							startAngle = -startAngle;
							arcAngle = -arcAngle;
						}
						if ((originalTransform & 4) != 0) {
							startAngle -= 90;
						}
						if (this.drawModes[frame] == 3) {
							Renderer.drawArc(graphics, x, y, drawWidth, drawHeight, startAngle, arcAngle);
							return;
						}
						Renderer.fillArc(graphics, x, y, drawWidth, drawHeight, startAngle, arcAngle);
					}
					return;
				}
				case 6:
				case 7: {
					int params;
					if ((params = this.findShapeParams(frame)) != -1) {
						int baseX = x;
						int baseY = y;
						int x1 = this.transformParams[params];
						int y1 = this.transformParams[params + 1];
						int x2 = this.transformParams[params + 2];
						int y2 = this.transformParams[params + 3];
						if ((originalTransform & 1) != 0) {
							x1 = -x1;
							x2 = -x2;
							baseX += Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2);
						}
						if ((originalTransform & 2) != 0) {
							y1 = -y1;
							y2 = -y2;
							baseY += Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
						}
						if ((originalTransform & 4) != 0) {
							int extent = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
							int deltaY = baseY - y;
							baseY = y + (baseX - x);
							baseX = x - deltaY + extent;
							int swap = x1;
							x1 = -y1;
							y1 = swap;
							swap = x2;
							x2 = -y2;
							y2 = swap;
						}
						if (this.drawModes[frame] == 6) {
							Renderer.drawLine(graphics, baseX, baseY, baseX + x1, baseY + y1);
							Renderer.drawLine(graphics, baseX + x1, baseY + y1, baseX + x2, baseY + y2);
							Renderer.drawLine(graphics, baseX, baseY, baseX + x2, baseY + y2);
							return;
						}
						Renderer.fillTriangle(graphics, baseX, baseY, baseX + x1, baseY + y1, baseX + x2, baseY + y2);
					}
					return;
				}
				case 8: {
					int startX = x;
					int endX = x + drawWidth;
					int startY = y;
					int endY = y + drawHeight;
					if ((transform & 1) != 0) {
						startX = endX;
						endX = x;
					}
					if ((transform & 2) != 0) {
						startY = endY;
						endY = y;
					}
					if ((transform & 4) != 0) {
						int swap = startX;
						startX = endX;
						endX = swap;
					}
					Renderer.drawLine(graphics, startX, startY, endX, endY);
					return;
				}
				case 9: {
					int params;
					if ((params = this.findShapeParams(frame)) != -1) {
						int startColor = this.frameColor[frame];
						int endColor = this.transformParams[params] & 0xffff | this.transformParams[params + 1] << 16 & ~0xffff;
						short direction = this.transformParams[params + 2];
						if ((transform & 1) != 0 && direction < 2) {
							int swap = startColor;
							startColor = endColor;
							endColor = swap;
						}
						if ((transform & 2) != 0 && direction > 1) {
							int swap = startColor;
							startColor = endColor;
							endColor = swap;
						}
						int gradientMode;
						if (direction == 0) {
							gradientMode = 4;
						} else if (direction == 1) {
							gradientMode = 8;
						} else if (direction == 2) {
							gradientMode = 16;
						} else {
							gradientMode = 32;
						}
						if ((transform & 4) != 0) {
							if (gradientMode == 4) {
								gradientMode = 16;
							} else if (gradientMode == 8) {
								gradientMode = 32;
							} else if (gradientMode == 16) {
								gradientMode = 8;
							} else if (gradientMode == 32) {
								gradientMode = 4;
							}
						}
						Renderer.fillGradient(graphics, x, y, drawWidth, drawHeight, startColor, endColor, gradientMode);
					}
					break;
				}
				default:
					break;
			}
			return;
		}
		if (measuring == 1) {
			int left = x;
			int top = y;
			int boxWidth = width;
			int boxHeight = height;
			if ((transform & 4) != 0) {
				int swap = boxWidth;
				boxWidth = boxHeight;
				boxHeight = swap;
			}
			if ((this.drawModes != null ? this.drawModes[frame] : (byte) 0) == 5) {
				left -= boxWidth >> 1;
				top -= boxHeight >> 1;
			}
			if (left < clipLeft) {
				clipLeft = left;
			}
			if (top < clipTop) {
				clipTop = top;
			}
			if (left + boxWidth > clipRight) {
				clipRight = left + boxWidth;
			}
			if (top + boxHeight > clipBottom) {
				clipBottom = top + boxHeight;
			}
			return;
		}
		if (drawHeight > 0 && drawWidth > 0) {
			if (graphics != null && !isVisible(graphics, x, y, drawWidth, drawHeight)) {
				return;
			}
			int[] pixels = null;
			Image image = null;
			if ((this.formatFlags & 0x1000008) != 0) {
				if (this.bankImages != null && this.bankImages[this.currentBank] != null) {
					image = this.bankImages[this.currentBank][frame];
				}
				if (this.bankPixels != null && this.bankPixels[this.currentBank] != null) {
					pixels = this.bankPixels[this.currentBank][frame];
				}
				boolean transparent = this.hasTransparency;
				if ((this.loadFlags & 1) != 0) {
					boolean cached = true;
					if (pixels == null) {
						cached = false;
						pixels = this.decodeFrame(frame);
					}
					if (Renderer.effectsEnabled && (Renderer.drawFlags & 0x3f7e0) != 0) {
						if (!cached) {
							transform = rotateTable[originalTransform & 7] | originalTransform & ~7;
							int swap = stride;
							stride = rows;
							rows = swap;
						}
						if ((pixels = Renderer.applyEffects(graphics, pixels, screenX, screenY, stride, rows, transform, transparent, this.hasAlpha, true)) == null) {
							return;
						}
						transparent = Renderer.resultHasAlpha;
						int resultStride = Renderer.resultStride;
						int resultRows = Renderer.resultRows;
						transform = 0;
						stride = resultStride;
						rows = resultRows;
						cached = true;
					}
					if (isNotNull(pixels)) {
						boolean uncached;
						if (uncached = !cached) {
							transform = originalTransform;
							screenX = screenY;
							screenY = y;
							int swap = stride;
							stride = rows;
							rows = swap;
						}
						Renderer.drawPixels(graphics, pixels, stride, screenX, screenY, stride, rows, transparent, transparent, transform, this.drawHint, uncached);
					}
					return;
				}
				if (image == null) {
					int[] decoded = pixels;
					if (pixels == null) {
						decoded = this.decodeFrame(frame);
					}
					if (decoded == null) {
						return;
					}
					boolean processed = false;
					if (Renderer.effectsEnabled && (Renderer.drawFlags & 0x3f7e0) != 0) {
						int effectTransform = rotateTable[originalTransform & 7] | originalTransform & ~7;
						if ((decoded = Renderer.applyEffects(graphics, decoded, screenX, screenY, rows, stride, effectTransform, transparent, this.hasAlpha, true)) == null) {
							return;
						}
						transparent = Renderer.resultHasAlpha;
						drawHeight = Renderer.resultStride;
						drawWidth = Renderer.resultRows;
						transform = 0;
						stride = drawHeight;
						rows = drawWidth;
						Renderer.drawPixels(graphics, decoded, stride, screenX, screenY, stride, rows, transparent, transparent, 0, -1, false);
						processed = true;
					}
					if (this.loadIdx >= 0) {
						if (this.bankImages == null) {
							this.bankImages = new Image[this.colorTableCount][];
							for (int bank = 0; bank < this.colorTableCount; bank++) {
								this.bankImages[bank] = new Image[this.frameCount];
							}
						}
						Image created;
						if (!processed) {
							int[] rotated = new int[drawHeight * drawWidth];
							int columns = drawWidth;
							int lines = drawHeight;
							if ((transform & 4) != 0) {
								columns = drawHeight;
								lines = drawWidth;
							}
							for (int row = 0; row < columns; row++) {
								for (int column = 0; column < lines; column++) {
									rotated[lines - column - 1 + row * lines] = decoded[row + columns * column];
								}
							}
							if ((transform & 4) != 0) {
								created = Image.createRGBImage(rotated, drawWidth, drawHeight, this.hasTransparency);
							} else {
								created = Image.createRGBImage(rotated, drawHeight, drawWidth, this.hasTransparency);
							}
						} else if ((transform & 4) != 0) {
							created = Image.createRGBImage(decoded, drawWidth, drawHeight, this.hasTransparency);
						} else {
							created = Image.createRGBImage(decoded, drawHeight, drawWidth, this.hasTransparency);
						}
						this.cacheFrame(frame, created);
						if (processed) {
							return;
						}
						if (isNotNull(created)) {
							if (drawTransforms[transform & 7] == 0) {
								graphics.drawImage(created, screenX, screenY, 0);
								return;
							}
							if ((transform & 4) != 0) {
								graphics.drawRegion(created, 0, 0, drawWidth, drawHeight, drawTransforms[transform & 7], screenX, screenY, 0);
								return;
							}
							graphics.drawRegion(created, 0, 0, drawHeight, drawWidth, drawTransforms[transform & 7], screenX, screenY, 0);
						}
						return;
					}
					if (processed) {
						return;
					}
					Renderer.drawPixels(graphics, decoded, rows, x, y, rows, stride, transparent, transparent, originalTransform, -1, true);
					return;
				}
				if (Renderer.effectsEnabled && (Renderer.drawFlags & 0x3f7e0) != 0) {
					int[] buffer = getScratchPixels((int[]) null);
					Renderer.getImageRGB(image, buffer, stride, 0, 0, stride, rows);
					int[] result;
					if ((result = Renderer.applyEffects(graphics, buffer, screenX, screenY, stride, rows, transform, transparent, this.hasAlpha, true)) == null) {
						return;
					}
					boolean resultAlpha = Renderer.resultHasAlpha;
					int resultStride = Renderer.resultStride;
					int resultRows = Renderer.resultRows;
					Renderer.drawPixels(graphics, result, resultStride, screenX, screenY, resultStride, resultRows, resultAlpha, true, 0, -1, false);
					return;
				}
				this.cacheFrame(frame, image);
				if (isNotNull(image)) {
					if (drawTransforms[transform & 7] == 0) {
						graphics.drawImage(image, screenX, screenY, 0);
						return;
					}
					graphics.drawRegion(image, 0, 0, height, width, drawTransforms[transform & 7], screenX, screenY, 0);
				}
			}
		}
	}

	public static void initCache(int groups) {
		cacheSlots = new short[groups][];
		cacheOwners = new Sprite[groups][];
		cacheCursor = new int[groups];
		cacheSize = new int[groups];
	}

	public static void initCacheGroup(int group) {
		cacheSize[0] = 50;
		cacheSlots[0] = new short[50];
		cacheOwners[0] = new Sprite[50];
		for (int slot = 0; slot < cacheSlots[0].length; slot++) {
			cacheSlots[0][slot] = -1;
		}
	}

	public final void allocateBanks(int unused) {
		this.loadIdx = 0;
		if ((this.loadFlags & 1) != 0) {
			if (this.bankPixels == null) {
				this.bankPixels = new int[this.colorTableCount][][];
				for (int bank = 0; bank < this.colorTableCount; bank++) {
					this.bankPixels[bank] = new int[this.frameCount][];
				}
			}
		} else if (this.bankImages == null) {
			this.bankImages = new Image[this.colorTableCount][];
			for (int bank = 0; bank < this.colorTableCount; bank++) {
				this.bankImages[bank] = new Image[this.frameCount];
			}
		}
	}

	// stores a frame in a ring cache shared between sprites, evicting the oldest entry
	private final void cacheFrame(int frame, Object data) {
		if (this.loadIdx >= 0) {
			if ((this.loadFlags & 1) != 0) {
				if (this.bankPixels[this.currentBank][frame] != null) {
					return;
				}
			} else if (this.bankImages[this.currentBank][frame] != null) {
				return;
			}
			int slot = cacheCursor[this.loadIdx];
			short entry;
			int evictBank = (entry = cacheSlots[this.loadIdx][slot]) >> 10;
			int evictFrame = entry & 0x3ff;
			Sprite owner;
			if (entry >= 0 && (owner = cacheOwners[this.loadIdx][slot]) != null) {
				if ((this.loadFlags & 1) != 0) {
					owner.bankPixels[evictBank][evictFrame] = null;
				} else {
					owner.bankImages[evictBank][evictFrame] = null;
				}
			}
			cacheSlots[this.loadIdx][slot] = (short) ((frame & 0x3ff) + (this.currentBank << 10));
			cacheOwners[this.loadIdx][slot] = this;
			cacheCursor[this.loadIdx] = (cacheCursor[this.loadIdx] + 1) % cacheSize[this.loadIdx];
			if ((this.loadFlags & 1) != 0) {
				if (this.bankPixels[this.currentBank][frame] == null || this.bankPixels[this.currentBank][frame].length != 0) {
					this.bankPixels[this.currentBank][frame] = new int[0];
				}
				System.arraycopy((int[]) data, 0, this.bankPixels[this.currentBank][frame], 0, 0);
				return;
			}
			this.bankImages[this.currentBank][frame] = (Image) data;
		}
	}

	private int[] decodeFrame(int frame) {
		if (this.frameDataOffsets != null && this.compressedPixels != null) {
			byte group = this.frameBank == null ? (byte) 0 : this.frameBank[frame];
			byte[] source = this.compressedPixels;
			int pos = this.getFrameDataOffset(frame);
			int width = this.frameWidth[frame] & 0xff;
			int height = this.frameHeight[frame] & 0xff;
			int out = 0;
			int total = width * height;
			if (pixelBuffer == null) {
				pixelBuffer = new int[6400];
			}
			int[] palette;
			boolean decoded;
			if ((palette = (int[]) this.getBankPalette(group, this.currentBank)) == null) {
				decoded = false;
			} else {
				if (this.compressionType == 25840) {
					// run length with the count packed above the color index
					while (out < total) {
						int code = source[pos++] & 0xff;
						int color = palette[code & this.huffmanMask[group]];
						int run = code >> this.huffmanShift[group];
						while (run-- >= 0) {
							pixelBuffer[out++] = color;
						}
					}
				} else if (this.compressionType == 10225) {
					while (out < total) {
						int code;
						if ((code = source[pos++] & 0xff) > 127) {
							int color = palette[source[pos++] & 0xff];
							code -= 128;
							while (code-- > 0) {
								pixelBuffer[out++] = color;
							}
							continue;
						}
						pixelBuffer[out++] = palette[code];
					}
				} else if (this.compressionType == 22258) {
					pos--;
					out--;
					total--;
					while (out < total) {
						pos++;
						int count;
						if ((count = source[pos]) < 0) {
							count += 128;
							do {
								out++;
								pos++;
								pixelBuffer[out] = palette[source[pos] & 0xff];
							} while (--count > 0);
							continue;
						}
						pos++;
						int color = palette[source[pos] & 0xff];
						do {
							out++;
							pixelBuffer[out] = color;
						} while (--count > 0);
					}
				} else if (this.compressionType == 5632) {
					int bytes = (total + ((total & 1) == 0 ? 0 : 2)) >> 1;
					while (--bytes >= 0) {
						byte packed = source[pos++];
						pixelBuffer[out++] = palette[packed >> 4 & 0xf];
						pixelBuffer[out++] = palette[packed & 0xf];
					}
				} else if (this.compressionType == 1024) {
					int bytes = (total + ((total & 3) == 0 ? 0 : 4)) >> 2;
					while (--bytes >= 0) {
						byte packed = source[pos++];
						pixelBuffer[out++] = palette[packed >> 6 & 3];
						pixelBuffer[out++] = palette[packed >> 4 & 3];
						pixelBuffer[out++] = palette[packed >> 2 & 3];
						pixelBuffer[out++] = palette[packed & 3];
					}
				} else if (this.compressionType == 512) {
					int bytes = (total + ((total & 7) == 0 ? 0 : 8)) >> 3;
					while (--bytes >= 0) {
						byte packed = source[pos++];
						pixelBuffer[out++] = palette[packed >> 7 & 1];
						pixelBuffer[out++] = palette[packed >> 6 & 1];
						pixelBuffer[out++] = palette[packed >> 5 & 1];
						pixelBuffer[out++] = palette[packed >> 4 & 1];
						pixelBuffer[out++] = palette[packed >> 3 & 1];
						pixelBuffer[out++] = palette[packed >> 2 & 1];
						pixelBuffer[out++] = palette[packed >> 1 & 1];
						pixelBuffer[out++] = palette[packed & 1];
					}
				} else if (this.compressionType == 22018) {
					while (--total >= 0) {
						pixelBuffer[out++] = palette[source[pos++] & 0xff];
					}
				} else if (this.compressionType == -23198) {
					while (--total >= 0) {
						pixelBuffer[out++] = (source[pos++] & 0xff) << 24 | palette[source[pos++] & 0xff] & 0xffffff;
					}
				} else if (this.compressionType == 1443) {
					while (--total >= 0) {
						pixelBuffer[out++] = (source[pos] & 0xf8) << 24 | palette[source[pos] & 7] & 0xffffff;
						pos++;
					}
				} else if (this.compressionType == -22976) {
					while (out < total) {
						int code = source[pos++] & 0xff;
						int color = palette[code & this.huffmanMask[group]];
						int run = code >> this.huffmanShift[group];
						while (run-- >= 0) {
							pixelBuffer[out++] = color;
						}
					}
					// alpha pass: 254 introduces a run of one alpha value
					int pixel = 0;
					while (pixel < total) {
						int alpha;
						if ((alpha = source[pos++] & 0xff) == 254) {
							int run = source[pos++] & 0xff;
							int runAlpha = source[pos++] & 0xff;
							while (run-- > 0) {
								pixelBuffer[pixel] = runAlpha << 24 | pixelBuffer[pixel] & 0xffffff;
								pixel++;
							}
							continue;
						}
						pixelBuffer[pixel] = alpha << 24 | pixelBuffer[pixel] & 0xffffff;
						pixel++;
					}
				} else if (this.compressionType == -23978) {
					while (out < total) {
						int code;
						if ((code = source[pos++] & 0xff) > 127) {
							code -= 128;
							while (code-- > 0) {
								pixelBuffer[out++] = palette[source[pos++] & 0xff];
							}
							continue;
						}
						int color = palette[source[pos++] & 0xff];
						while (code-- > 0) {
							pixelBuffer[out++] = color;
						}
					}
					int pixel = 0;
					while (pixel < total) {
						int alpha;
						if ((alpha = source[pos++] & 0xff) == 254) {
							int run = source[pos++] & 0xff;
							int runAlpha = source[pos++] & 0xff;
							while (run-- > 0) {
								pixelBuffer[pixel] = runAlpha << 24 | pixelBuffer[pixel] & 0xffffff;
								pixel++;
							}
							continue;
						}
						pixelBuffer[pixel] = alpha << 24 | pixelBuffer[pixel] & 0xffffff;
						pixel++;
					}
				}
				decoded = true;
			}
			if (decoded) {
				return pixelBuffer;
			}
		}
		return null;
	}

	public final void loadTransforms(short[] data) {
		this.glyphCount = data[0];
		this.glyphTable = new short[this.glyphCount][];
		int pos = 1;

		for (int slot = 0; slot < this.glyphCount; ++slot) {
			this.glyphTable[slot] = new short[2];
			this.glyphTable[slot][0] = data[pos++];
			this.glyphTable[slot][1] = data[pos++];
		}

		// chained entries for hash collisions
		while (pos < data.length) {
			short slot = data[pos++];
			short extra = data[pos++];
			short[] chain = new short[(extra << 1) + 2];
			chain[0] = this.glyphTable[slot][0];
			chain[1] = this.glyphTable[slot][1];

			for (int index = 0; index < extra; ++index) {
				chain[(index << 1) + 2] = data[pos++];
				chain[(index << 1) + 3] = data[pos++];
			}

			this.glyphTable[slot] = chain;
		}

		this.leftBearing = -this.getTileYOffset(0, 0);
		this.lineHeight = this.leftBearing + this.getTileYOffset(0, 1);
		this.descent = this.getTileYOffset(0, 2) - this.getTileYOffset(0, 1);
		this.baseline = this.getTileXOffset(this.getGlyphIndex(32), 0);
	}

	final int getGlyphIndex(int ch) {
		if (this.glyphTable == null) {
			return 0;
		} else {
			int slot = ch % this.glyphCount;
			if (this.glyphTable[slot][0] == ch) {
				return this.glyphTable[slot][1];
			} else {
				int index = 2;

				int length;
				for (length = this.glyphTable[slot].length; index < length; index += 2) {
					if (this.glyphTable[slot][index] == ch) {
						break;
					}
				}

				return index >= length ? 1 : this.glyphTable[slot][index + 1];
			}
		}
	}

	final int getDescent() {
		return this.scalePercent >= 0 ? this.descent * this.scalePercent >> 8 : this.descent;
	}

	final int getLineHeight() {
		return this.scalePercent >= 0 ? this.lineHeight * this.scalePercent >> 8 : this.lineHeight;
	}

	private int getSpaceWidth() {
		return this.scalePercent >= 0 ? this.baseline * this.scalePercent >> 8 : this.baseline;
	}

	private int getCharSpacing() {
		return this.scalePercent >= 0 ? 0 * this.scalePercent >> 8 : 0;
	}

	final int getTextHeight() {
		return this.scalePercent >= 0 ? this.lineHeight * this.scalePercent >> 8 : this.lineHeight;
	}

	final void computeLineHeight() {
		this.lineHeight = -this.getTileYOffset(0, 0) + this.getTileYOffset(0, 1);
	}

	private static final int getLineOffset(short[] buffer, int index) {
		return buffer[(index << 1) + 1];
	}

	private static final int getLineWidth(short[] buffer, int index) {
		return buffer[(index << 1) + 2];
	}

	public final short[] wrapText(String text, int maxWidth, boolean unused) {
		if (wrapBuffer == null) {
			wrapBuffer = new short[500];
		}

		int length = text.length();
		short lineWidth = 0;
		short pos = 1;
		short breakIndex = 0;
		boolean breakBold = this.boldMode;
		boolean hasBreak = false;
		short wordWidth = 0;
		boolean bold = this.boldMode;

		for (int index = 0; index < length; ++index) {
			char ch;
			if ((ch = text.charAt(index)) == ' ') {
				lineWidth += (short) this.getSpaceWidth();
				breakIndex = (short) index;
				breakBold = bold;
				hasBreak = true;
				wordWidth = 0;
				if (lineWidth > maxWidth) {
					hasBreak = false;

					for (int back = breakIndex; back >= 0 && text.charAt(back) == ' '; --back) {
						lineWidth -= (short) this.getSpaceWidth();
					}

					while (breakIndex < length && text.charAt(breakIndex) == ' ') {
						++breakIndex;
					}

					index = --breakIndex;
					bold = breakBold;
					wrapBuffer[pos++] = (short) (breakIndex + 1);
					wrapBuffer[pos++] = lineWidth;
					lineWidth = 0;
				}
			} else if (ch == '\\') {
				++index;
				if (text.charAt(index) == '^') {
					bold = !bold;
				}
			} else if (ch == '\n') {
				wrapBuffer[pos++] = (short) index;
				wrapBuffer[pos++] = lineWidth;
				lineWidth = 0;
				wordWidth = 0;
			} else {
				int glyph;
				if (ch < ' ') {
					if (ch == '\u0001') {
						++index;
						continue;
					}
					if (ch != '\u0002') {
						continue;
					}
					++index;
					glyph = text.charAt(index);
				} else {
					glyph = this.getGlyphIndex(ch);
				}

				if (glyph > this.getTileCount()) {
					glyph = 0;
				}

				int advance = this.getCharWidth(glyph) + this.getCharSpacing();
				if (bold) {
					++advance;
				}

				wordWidth += (short) advance;
				if ((lineWidth += (short) advance) > maxWidth) {
					boolean noBreak = !hasBreak;
					if (noBreak) {
						// no space on this line: break before the current character
						lineWidth -= (short) advance;
						breakIndex = (short) (index - 1);
					}

					hasBreak = false;

					for (int back = breakIndex; back >= 0 && text.charAt(back) == ' '; --back) {
						lineWidth -= (short) this.getSpaceWidth();
					}

					if (noBreak) {
						breakBold = bold;
						wordWidth = 0;
					}

					wrapBuffer[pos++] = (short) (breakIndex + 1);
					wrapBuffer[pos++] = (short) (lineWidth - wordWidth);
					lineWidth = 0;
					index = breakIndex;
					bold = breakBold;
				}
			}
		}

		wrapBuffer[pos++] = (short) length;
		wrapBuffer[pos++] = lineWidth;
		wrapBuffer[0] = (short) (pos / 2);
		return wrapBuffer;
	}

	public final void drawWrappedText(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int unused, boolean unused2) {
		short totalLines = lines[0];
		int textHeightValue = this.getTextHeight();
		if (lineCount == -1) {
			lineCount = totalLines;
		}

		if (firstLine + lineCount > totalLines) {
			lineCount = totalLines - firstLine;
		}

		int lineStep = this.getDescent() + textHeightValue;
		if ((anchor & 32) != 0) {
			y -= lineStep * (lineCount - 1);
		} else if ((anchor & 2) != 0) {
			y -= lineStep * (lineCount - 1) >> 1;
		}

		savedTile = this.currentBank;
		int clipY = Renderer.mirroredClipOrigin(graphics, true);
		int visibleBottom = clipY + Renderer.clipSpan(graphics, true);
		int minY = clipY - lineStep;
		int maxY = visibleBottom + lineStep;
		int drawn = 0;

		for (int line = firstLine; line < totalLines && drawn <= lineCount - 1; ++line, ++drawn) {
			textStart = line > 0 ? getLineOffset(lines, line - 1) : 0;
			textEnd = getLineOffset(lines, line);
			if (textStart < text.length() && text.charAt(textStart) == '\n') {
				++textStart;
			}

			int lineX = x;
			int lineY;
			if ((lineY = y + drawn * lineStep) >= minY) {
				if (lineY > maxY) {
					break;
				}

				if ((anchor & 43) != 0) {
					if (this.scalePercent >= 0) {
						if ((anchor & 8) != 0) {
							lineX = x - (getLineWidth(lines, line) * this.scalePercent >> 8);
						} else if ((anchor & 1) != 0) {
							lineX = x - (getLineWidth(lines, line) * this.scalePercent >> 9);
						}
					} else if ((anchor & 8) != 0) {
						lineX = x - getLineWidth(lines, line);
					} else if ((anchor & 1) != 0) {
						lineX = x - (getLineWidth(lines, line) >> 1);
					}

					if ((anchor & 32) != 0) {
						lineY -= this.getTextHeight();
					} else if ((anchor & 2) != 0) {
						lineY -= this.getTextHeight() >> 1;
					}
				}

				this.drawTextLine(graphics, text, lineX, lineY, 0, false);
			}
		}

		textStart = -1;
		textEnd = -1;
		textLimit = -1;
		this.currentBank = savedTile;
	}

	final void measureText(String text, char[] chars) {
		if (text == null) {
			return;
		}
		maxLineWidth = 0;
		textHeight = this.getTextHeight();
		int width = 0;
		boolean isString = text != null;
		int index = textStart >= 0 ? textStart : 0;
		int end;
		if (isString) {
			end = textEnd >= 0 ? textEnd : text.length();
		} else {
			end = textEnd >= 0 ? textEnd : chars.length;
		}
		boolean bold = this.boldMode;

		for (; index < end; ++index) {
			char ch;
			if ((ch = isString ? text.charAt(index) : chars[index]) == '\\') {
				++index;
				if ((isString ? text.charAt(index) : chars[index]) == '^') {
					bold = !bold;
				}
			} else {
				int glyph;
				if (ch > ' ') {
					glyph = this.getGlyphIndex(ch);
				} else {
					if (ch == ' ') {
						width += this.getSpaceWidth();
						continue;
					}
					if (ch == ' ') {
						width += this.getSpaceWidth();
						continue;
					}
					if (ch == '\n') {
						if (width > maxLineWidth) {
							maxLineWidth = width;
						}
						width = 0;
						textHeight += this.getDescent() + this.getTextHeight();
						continue;
					}
					if (ch == '\u0001') {
						++index;
						continue;
					}
					if (ch != '\u0002') {
						continue;
					}
					++index;
					glyph = isString ? (int) text.charAt(index) : (int) chars[index];
				}

				width += this.getCharWidth(glyph) + this.getCharSpacing();
				if (bold) {
					++width;
				}
			}
		}

		if (width > maxLineWidth) {
			maxLineWidth = width;
		}

		if (maxLineWidth > 0) {
			maxLineWidth -= this.getCharSpacing();
		}
	}

	public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		this.drawTextLine(graphics, text, x, y, anchor, true);
	}

	private void drawTextLine(Graphics graphics, String text, int x, int y, int anchor, boolean saveBank) {
		if (text != null) {
			int lineY;
			if (this.scalePercent >= 0) {
				lineY = y + (this.leftBearing * this.scalePercent >> 8);
			} else {
				lineY = y + this.leftBearing;
			}

			this.measureText(text, null);
			if ((anchor & 43) != 0) {
				if ((anchor & 8) != 0) {
					x -= maxLineWidth;
				} else if ((anchor & 1) != 0) {
					x -= maxLineWidth >> 1;
				}

				if ((anchor & 32) != 0) {
					lineY -= textHeight;
				} else if ((anchor & 2) != 0) {
					lineY -= textHeight >> 1;
				}
			}

			int penX = x;
			if (saveBank) {
				savedTile = this.currentBank;
			}

			int start = textStart >= 0 ? textStart : 0;
			int end = textEnd >= 0 ? textEnd : text.length();
			if (textLimit >= 0 && end > textLimit) {
				end = textLimit;
			}

			for (int index = start; index < end; ++index) {
				char ch;
				if ((ch = text.charAt(index)) == '\\') {
					++index;
					char code;
					if ((code = text.charAt(index)) == '_') {
						this.underlineMode = !this.underlineMode;
					} else if (code == '^') {
						this.boldMode = !this.boldMode;
					} else {
						this.setBank((code & 0xff) - 48);
					}
				} else {
					int glyph;
					if (ch > ' ') {
						glyph = this.getGlyphIndex(ch);
					} else {
						if (ch == ' ') {
							if (this.underlineMode) {
								int underline = this.getGlyphIndex(95);
								int underlineX = penX + (this.getSpaceWidth() - this.getCharWidth(underline) >> 1);
								this.drawFrame(graphics, underline, underlineX, lineY, 0, 0, 0);
							}

							penX += this.getSpaceWidth();
							continue;
						}
						if (ch == '\n') {
							penX = x;
							lineY += this.getDescent() + this.getTextHeight();
							continue;
						}
						if (ch == '\u0001') {
							++index;
							char bank;
							if ((bank = text.charAt(index)) < this.colorTableCount) {
								this.setBank(bank);
							}

							if (bank == '\u00ff') {
								this.currentBank = savedTile;
							}
							continue;
						}
						if (ch != '\u0002') {
							continue;
						}
						++index;
						glyph = text.charAt(index);
					}

					this.drawFrame(graphics, glyph, penX, lineY, 0, 0, 0);
					if (this.underlineMode) {
						int underline = this.getGlyphIndex(95);
						int underlineX = penX + (this.getCharWidth(glyph) - this.getCharWidth(underline) >> 1);
						this.drawFrame(graphics, underline, underlineX, lineY, 0, 0, 0);
					}

					if (this.boldMode) {
						++penX;
						this.drawFrame(graphics, glyph, penX, lineY, 0, 0, 0);
					}

					penX += this.getCharWidth(glyph) + this.getCharSpacing();
				}
			}

			if (saveBank) {
				this.currentBank = savedTile;
			}
		}
	}

	private final int getCharWidth(int glyph) {
		return this.scalePercent >= 0 ? this.getTileXOffset(glyph, 0) * this.scalePercent >> 8 : this.getTileXOffset(glyph, 0);
	}

	public final void setBank(int bank) {
		if (bank < this.colorTableCount && bank >= 0) {
			this.currentBank = bank;
		}
	}

	final int getBank() {
		return this.currentBank;
	}

	final int allocateBank() {
		int bank = this.colorTableCount;
		this.frameColors[0][bank] = new int[this.colorTableSizes[0]];
		int newLength = bank;
		int allocated = -1;
		if ((this.loadFlags & 1) != 0) {
			if (this.bankPixels != null) {
				allocated = bank;
				if (bank >= this.bankPixels.length) {
					++newLength;
					int[][][] old = this.bankPixels;
					this.bankPixels = new int[newLength][][];

					for (int index = old.length; --index >= 0; this.bankPixels[index] = old[index]) {
						;
					}
				}
			}
		} else if (this.bankImages != null) {
			allocated = bank;
			if (bank >= this.bankImages.length) {
				++newLength;
				Image[][] old = this.bankImages;
				this.bankImages = new Image[newLength][];

				for (int index = old.length; --index >= 0; this.bankImages[index] = old[index]) {
					;
				}
			}
		}

		if (allocated > -1) {
			if (this.colorTableCount <= allocated) {
				this.colorTableCount = allocated + 1;
			}

			this.ensureBank(allocated);
		}

		if (allocated < 0 && bank >= this.colorTableCount) {
			this.colorTableCount = bank + 1;
		}

		int colorCount = this.colorTableSizes[0];

		// identity palette
		for (short color = 0; color < colorCount; ++color) {
			this.frameColors[0][bank][color] = color;
		}

		return bank;
	}

	private static boolean isNotNull(Object value) {
		return value != null;
	}

	static final int[] transformPixels(int[] source, int width, int height, int transform, int[] unused) {
		if ((transform & 7) == 0) {
			return source;
		} else {
			int[] target = getScratchPixels(source);
			int out = 0;
			int in = 0;
			switch (transform & 7) {
			case 1:
				int dst1 = width * height;
				int src1 = width * (height - 1);

				for (int row = height; --row >= 0; src1 -= width << 1) {
					for (int column = width; --column >= 0; target[--dst1] = source[src1++]) {
						;
					}
				}
				break;
			case 2:
				int dst2 = (height - 1) * width;
				int row2 = height;

				while (true) {
					if (--row2 < 0) {
						return target;
					}

					System.arraycopy(source, in, target, dst2, width);
					dst2 -= width;
					in += width;
				}
			case 3:
				int src3 = width * height - 1;

				while (src3 >= 0) {
					target[out++] = source[src3--];
				}

				return target;
			case 4:
				int dst4 = width * height;
				int row4 = height;

				while (true) {
					int src4;
					int column4;
					if (--row4 < 0) {
						return target;
					}

					src4 = row4;

					for (column4 = width; --column4 >= 0; src4 += height) {
						target[--dst4] = source[src4];
					}
				}
			case 5:
				int dst5 = width * height;
				int row5 = height;

				while (true) {
					int src5;
					int column5;
					if (--row5 < 0) {
						return target;
					}

					src5 = height - 1 - row5;

					for (column5 = width; --column5 >= 0; src5 += height) {
						target[--dst5] = source[src5];
					}
				}
			case 6:
				int dst6 = width * height;
				int start6 = dst6 - 1;
				int row6 = height;

				while (true) {
					int src6;
					int column6;
					if (--row6 < 0) {
						return target;
					}

					src6 = start6--;

					for (column6 = width; --column6 >= 0; src6 -= height) {
						target[--dst6] = source[src6];
					}
				}
			case 7:
				int dst7 = width * height;
				int row7 = height;
				int start7 = dst7 - height;

				while (true) {
					int src7;
					int column7;
					if (--row7 < 0) {
						return target;
					}

					src7 = start7++;

					for (column7 = width; --column7 >= 0; src7 -= height) {
						target[--dst7] = source[src7];
					}
				}
			default:
				return target;
			}
			return target;
		}
	}

	static final int[] copyPixels(int[] pixels) {
		return getScratchPixels(pixels);
	}
}
