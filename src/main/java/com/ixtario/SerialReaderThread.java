package com.ixtario;

import android.os.Handler;
import android.os.Message;

import java.io.OutputStreamWriter;

/**
 * Reads device bytes into scratchBuffer while readerRunning is set. It posts message 1 when a
 * frame is complete, 2 on a prompt, and 0 on a timeout.
 */
class SerialReaderThread extends Thread {
	final Handler handler;
	final OutputStreamWriter logWriter;

	SerialReaderThread(FtdiModeControl control, Handler handler, OutputStreamWriter logWriter) {
		this.handler = handler;
		this.logWriter = logWriter;
		setPriority(NORM_PRIORITY);
	}

	@Override
	public void run() {
		FtdiModeControl.ftDevice.setLatencyTimer((byte) 16);
		FtdiModeControl.ftDevice.purge((byte) 3);
		while (FtdiModeControl.readerRunning) {
			// nextDelay is read once per pass, so a change only takes effect on the next
			// iteration.
			int delay = FtdiModeControl.nextDelay;
			if (delay > 0) {
				FtdiModeControl.sleepMs(delay);
			}
			// All device reads and index updates happen under the ftDevice lock, so other code
			// that locks ftDevice sees consistent indexes.
			synchronized (FtdiModeControl.ftDevice) {
				int available = FtdiModeControl.ftDevice.getQueueStatus();
				// While readEnabled is false, bytes are left in the device unread.
				boolean gotData = available > 0 && FtdiModeControl.readEnabled;
				if (gotData) {
					// One read takes at most 2048 bytes.
					if (available > 2048) {
						available = 2048;
					}
					boolean downloadMode = (EcuSession.mode == EcuMode.MODE_DOWNLOAD);
					boolean lineMode = EcuSession.lineMode;
					int expected = FtdiModeControl.rxCount;
					// Outside download and line mode, at most the expected count is read. For
					// example, rxCount 6 with 20 available reads 6 and leaves 14 for later passes.
					if (expected > 0 && !downloadMode & !lineMode) {
						available = Math.min(expected, available);
					}
					FtdiModeControl.ftDevice.read(FtdiModeControl.rxBuffer, available);
					MainActivity.logBytes(logWriter, "< ", FtdiModeControl.rxBuffer, 0, available, true);
					// Compact the buffer once it has filled past 1536 bytes
					if (FtdiModeControl.rxIndex > 1536) {
						// Drops the bytes before frameStart and moves the rest to index 0. For
						// example, rxIndex 1600 and frameStart 1500 keep 100 bytes.
						int remaining = FtdiModeControl.rxIndex - FtdiModeControl.frameStart;
						System.arraycopy(FtdiModeControl.scratchBuffer, FtdiModeControl.frameStart, FtdiModeControl.scratchBuffer, 0, remaining);
						FtdiModeControl.frameStart = 0;
						FtdiModeControl.rxIndex = remaining;
					}
					// The new chunk is appended at rxIndex. oldIndex keeps where it began.
					System.arraycopy(FtdiModeControl.rxBuffer, 0, FtdiModeControl.scratchBuffer, FtdiModeControl.rxIndex, available);
					int oldIndex = FtdiModeControl.rxIndex;
					FtdiModeControl.rxIndex += available;
					if (!MainActivity.promptMode) {
						if (lineMode) {
							boolean frameComplete = false;
							if (EcuSession.mode == EcuMode.MODE_WALBRO_SENSORS & FtdiModeControl.walbroActive) {
								// Walbro sensors: frames are delimited by ':' bytes
								if (oldIndex == 0) {
									// A fresh buffer restarts the frame start at 0.
									FtdiModeControl.frameStart = 0;
								}
								// The first ':' (58) from the frame start through this chunk becomes
								// the frame start; i counts from the chunk's first byte.
								int i = FtdiModeControl.frameStart - oldIndex;
								if (i < available) {
									while (true) {
										if (FtdiModeControl.scratchBuffer[oldIndex + i] == 58) {
											FtdiModeControl.frameStart = oldIndex + i;
											break;
										}
										i++;
										if (i >= available) {
											break;
										}
									}
								}
								// A frame is complete once a second ':' follows the start. rxCount
								// becomes the distance between the two, and rxIndex is reset to 0.
								if (FtdiModeControl.scratchBuffer[FtdiModeControl.frameStart] == 58) {
									int j = FtdiModeControl.frameStart;
									do {
										j++;
										if (j >= FtdiModeControl.rxIndex) {
											break;
										}
									} while (FtdiModeControl.scratchBuffer[j] != 58);
									if (j < FtdiModeControl.rxIndex) {
										FtdiModeControl.rxCount = j - FtdiModeControl.frameStart;
										FtdiModeControl.rxIndex = 0;
										frameComplete = true;
									}
								}
							} else if (EcuSession.mode == EcuMode.MODE_WALBRO_ERASING) {
								// Walbro erasing: wait for 0x04 only
								if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + FtdiModeControl.rxCount && FtdiModeControl.rxCount == 4) {
									frameComplete = true;
								} else {
									// If a fresh buffer does not begin with 0x04, frameStart steps
									// past one byte.
									if (oldIndex == 0 && FtdiModeControl.scratchBuffer[0] != 4) {
										FtdiModeControl.frameStart++;
									}
									if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + FtdiModeControl.rxCount && FtdiModeControl.scratchBuffer[FtdiModeControl.frameStart] == 4) {
										frameComplete = true;
									}
								}
							} else if (EcuSession.mode == EcuMode.MODE_WALBRO_ERASED) {
								// Walbro erased: wait for 0x04 at position frameStart
								if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + FtdiModeControl.rxCount && FtdiModeControl.scratchBuffer[FtdiModeControl.frameStart] == 4) {
									frameComplete = true;
								}
							} else if (EcuSession.mode == EcuMode.MODE_WALBRO_DOWNLOAD) {
								// Walbro download: look for the 0xf0 marker byte
								if (FtdiModeControl.rxCount > 2) {
									int j;
									for (j = FtdiModeControl.frameStart; j < FtdiModeControl.rxIndex; j++) {
										// -16 is the signed byte 0xf0.
										if (FtdiModeControl.scratchBuffer[j] == -16) {
											break;
										}
									}
									// The marker must have more than two bytes before it and must
									// lie inside the received data.
									if ((j - FtdiModeControl.frameStart > 2) & (j < FtdiModeControl.rxIndex)) {
										// Frame starts three bytes before the marker
										FtdiModeControl.frameStart = j - 3;
										frameComplete = true;
									}
								} else {
									// With rxCount of 2 or less, any new byte completes the frame,
									// and frameStart points at the last byte.
									if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + 1) {
										FtdiModeControl.frameStart = FtdiModeControl.rxIndex - 1;
										frameComplete = true;
									}
								}
							} else if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + FtdiModeControl.rxCount && FtdiModeControl.rxCount > 0) {
								// Other modes: complete on full expected count
								frameComplete = true;
							}
							if (frameComplete) {
								// Notify handler: frame complete
								Message frameMsg = handler.obtainMessage(1);
								handler.sendMessage(frameMsg);
							}
							// In line mode, an incomplete frame counts as no data for the timeout
							// check below.
							gotData = frameComplete;
						} else if (EcuSession.rawMode | downloadMode) {
							// Raw/download mode: length-prefixed response
							int dataOffset = FtdiModeControl.frameStart + FtdiModeControl.rxCount;
							// The header is not parsed until at least four bytes lie past the
							// expected offset.
							if (FtdiModeControl.rxIndex >= dataOffset + 4) {
								if (EcuSession.mode == EcuMode.MODE_INIT) {
									// Init mode: skip to the first byte with bit 7 set
									while (true) {
										if ((FtdiModeControl.scratchBuffer[dataOffset] & 128) != 0) {
											break;
										}
										dataOffset++;
										if (FtdiModeControl.rxIndex <= dataOffset) {
											break;
										}
									}
								}
								int totalLen;
								if ((FtdiModeControl.scratchBuffer[dataOffset] & 0x7F) == 0) {
									// No length in the header byte: extended format, length in byte 3
									totalLen = (FtdiModeControl.scratchBuffer[dataOffset + 3] & 255) + 5;
								} else {
									// For example, header 0x83 gives 3 + 4 = 7 bytes, and an
									// extended byte 3 of 10 gives 15.
									totalLen = (FtdiModeControl.scratchBuffer[dataOffset] & 0x7F) + 4;
								}
								if (FtdiModeControl.rxIndex >= dataOffset + totalLen) {
									// On completion, frameStart and rxCount describe the frame for
									// the handler.
									FtdiModeControl.echoPending = false;
									FtdiModeControl.frameStart = dataOffset;
									FtdiModeControl.rxCount = totalLen;
									Message frameMsg = handler.obtainMessage(1);
									handler.sendMessage(frameMsg);
								}
							}
						} else {
							// Standard mode: derive the frame length from the header
							boolean needFrame = (FtdiModeControl.rxCount < 0 && FtdiModeControl.rxIndex > FtdiModeControl.frameStart);
							if (needFrame) {
								if ((FtdiModeControl.scratchBuffer[FtdiModeControl.frameStart] & 0x7F) == 0) {
									if (FtdiModeControl.rxIndex > FtdiModeControl.frameStart + 3) {
										FtdiModeControl.rxCount = (FtdiModeControl.scratchBuffer[FtdiModeControl.frameStart + 3] & 255) + 5;
									}
								} else {
									FtdiModeControl.rxCount = (FtdiModeControl.scratchBuffer[FtdiModeControl.frameStart] & 0x7F) + 4;
								}
							}
							if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + FtdiModeControl.rxCount && FtdiModeControl.rxCount > 0) {
								// With echoPending set, the first complete frame is skipped, and
								// the next one is expected to be expectedLength bytes.
								if (FtdiModeControl.echoPending) {
									FtdiModeControl.frameStart += FtdiModeControl.rxCount;
									FtdiModeControl.echoPending = false;
									FtdiModeControl.rxCount = FtdiModeControl.expectedLength;
								} else {
									Message frameMsg = handler.obtainMessage(1);
									handler.sendMessage(frameMsg);
								}
							}
						}
					} else {
						// In prompt mode, a chunk ending in '>' (62) is a prompt: the '>' becomes
						// 0 and rxCount spans from frameStart. A chunk ending in CR (13) moves
						// frameStart past the chunk.
						if (FtdiModeControl.rxIndex >= FtdiModeControl.frameStart + available) {
							int lastChar = FtdiModeControl.rxIndex - 1;
							if (FtdiModeControl.scratchBuffer[lastChar] == 62) {
								FtdiModeControl.scratchBuffer[lastChar] = 0;
								FtdiModeControl.rxCount = FtdiModeControl.rxIndex - FtdiModeControl.frameStart;
								Message promptMsg = handler.obtainMessage(2);
								handler.sendMessage(promptMsg);
							} else if (FtdiModeControl.scratchBuffer[lastChar] == 13) {
								FtdiModeControl.frameStart += available;
							}
						}
						// Prompt-mode reads always count as no data for the timeout check.
						gotData = false;
					}
				}
				// Message 0 is posted only when nothing completed and more than 160 ms have passed
				// since lastTxMillis, which restarts here: a busy main thread gets one, not one per pass.
				if (gotData || System.currentTimeMillis() <= FtdiModeControl.lastTxMillis + 160) {
					continue;
				}
				FtdiModeControl.lastTxMillis = System.currentTimeMillis();
				Message retryMsg = handler.obtainMessage(0);
				handler.sendMessage(retryMsg);
			}
		}
	}
}
