/*
 * Decodes engine-controller data into gauges, grid cells, side panels, status-bar flags and a CSV
 * log kept by the hosting MainActivity. parseFrame reads colon-prefixed ASCII hex frames and uses
 * a 0–15 frame counter to decide which fixed-offset fields to decode on each call. decodePid
 * builds a numeric key from a binary reply, using the EcuSession protocol flags to pick the
 * layout, then scales the value per key in one large switch. decodeStatusFrame handles pressure
 * and temperature frames for two banks, and onSpeedUpdate routes GPS speed. All decoding state is
 * static and reads the activity stored by the constructor, so an instance must be built before any
 * frame is parsed.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class EcuFrameParser extends MainActivity implements SensorEventListener {
  /**
   * Set by the constructor and used by every static method; parseFrame before construction would
   * dereference null.
   */
  @SuppressLint("StaticFieldLeak")
  static MainActivity activity;
  /**
   * timeBase is the 10-second clock reading at the first logged sample, and timestamp is
   * milliseconds since then, including counted wraps.
   */
  static int timestamp, timeBase;
  /**
   * Per-bank count of consecutive not-ready status frames, for banks 0 and 1; only a pressure
   * reading of that bank resets it.
   */
  private final int[] notReadyCounts = new int[2];
  /**
   * Cycles through 0–15, one step per accepted frame, and selects which fields parseFrame decodes
   * on that frame.
   */
  static int frameCounter;
  // Readings kept between frames: gauge values, min/max of the mode-2 value, panel readings, log clock.
  static float[] gaugeValues = new float[2];
  /**
   * panelReadingFlags gets bit 1, 2 or 4 once the first, second or third panel reading has been
   * stored.
   */
  static int minReading, maxReading, firstPanelReading, secondPanelReading, thirdPanelReading, panelReadingFlags, logWrapCount, lastLogTime;
  // 58 shows the throttle value unscaled until a larger one widens the range.
  static int throttleRange = 58;
  /**
   * When trackMinMax is false, parseFrame keeps resetting minReading and maxReading to the current
   * value; logStarted becomes true at the first logged sample, when timeBase is taken.
   */
  static boolean trackMinMax, gpsSpeedActive, logStarted;
  private final SensorManager sensorManager;
  private final Sensor sensor;
  static StatusBar statusBar;
  /**
   * True only if registerListener succeeded, so stopListening unregisters only a listener that was
   * really added.
   */
  private boolean listening = false;
  /**
   * decodePid checks whether this string contains certain characters to choose between alternative
   * log channel ids.
   */
  public String ecuCode = "";

  /**
   * The context must be a MainActivity because it is cast and stored in the static field.
   * getDefaultSensor returns null on devices without an accelerometer, which startListening then
   * checks.
   */
  public EcuFrameParser(Context context, GaugeMeter turbo, GaugeRpm tachoMeter, StatusBar status) {
    activity = (MainActivity)context;
    statusBar = status;

    sensorManager = (SensorManager)activity.getSystemService(SENSOR_SERVICE);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  /**
   * Does nothing when no accelerometer exists; otherwise registers at the UI delivery rate and
   * records whether that worked.
   */
  public void startListening() {
    if(sensor != null)
      listening = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
  }

  public void stopListening() {
    if(listening) sensorManager.unregisterListener(this, sensor);
  }

  /**
   * The byte at index must be ':'; the hex fields then sit at fixed digit offsets after it. With
   * displayMode 2 only id 9 frames matter, while other modes follow a 16-frame schedule. For
   * example, counter 2 runs the even, every-fourth-plus-two and mixture branches, since 2 % 2 == 0
   * and 2 % 16 == 2.
   */
  public static void parseFrame(final byte[] input, int index, int id) {
    // Returns before the counter moves, so a rejected frame does not shift the schedule.
    if(input[index++] != ':') return;

    // The pre-increment value is taken modulo 16, so after 15 the counter goes back to 0.
    frameCounter = ++frameCounter % 16;

    // In mode 2 the schedule below is skipped entirely, though the counter still advances.
    if(displayMode == 2) {
      if(id == 9) {
        // Two hex digits give 0–255; dividing by 51 maps that to 0–5, so "FF" shows 5.0.
        float d = parseHex(input, index + 3, 2);

        activity.updateGauge(d / 51, 2, 0);

        int i = (int)d;

        // Minimum and maximum are kept as the raw 0–255 integer, not the scaled value.
        if(trackMinMax) {
          if(minReading > i) minReading = i;
          if(maxReading < i) maxReading = i;
          activity.updatePanel(d / 51, 1);
        }
        else minReading = maxReading = i;
      }
    }
    else {
      // Every other frame: four hex digits at offset 4.
      if(frameCounter % 2 == 0) {
        float d = parseHex(input, index + 4, 4);

        gaugeValues[1] = d;

        logSample(0, d);

        // A value above 350 marks the engine as running; onEngineStateChanged runs only when this
        // differs from lastEngineRunning.
        MainActivity.engineRunning = (int)d > 350 ? 1 : 0;

        if(MainActivity.engineRunning != MainActivity.lastEngineRunning) activity.onEngineStateChanged();

        // Modes 1 and 2 use the gauge; mode 0 and mode 3 or higher send the value to grid cell 0.
        if(displayMode > 0 && displayMode < 3) {
          activity.updateGauge(d, 0, 1);
        }
        else activity.updateGridCell(0, d);
      }

      if(frameCounter % 2 == 1) {
        // parseHex returns an int, so halving is integer division and the odd bit is lost: 65
        // gives 32.0.
        float d = parseHex(input, index + 44, 2) / 2;

        // Stored as a rounded value times ten, so 32.0 becomes 320.
        gaugeValues[0] = Math.round(d) * 10;

        logSample(1, d);

        if(displayMode < 3) {
          activity.updateGauge(d, 0, 0);
        }
        else {
          activity.updateGridCell(40, d);

          // Only in grid mode do odd frames also decode the four digits at offset 8, logged as
          // channel 26.
          d = parseHex(input, index + 8, 4);
          logSample(26, d);
          activity.updateGridCell(4, d);
        }
      }

      // Runs on counters 0, 4, 8 and 12, so these frames also pass the even-frame branch.
      if(frameCounter % 4 == 0) {
        float d = parseHex(input, index + 28, 4) / 10f;

        logSample(7, d);

        if(displayMode < 3) {
          activity.updateGauge(d, 1, 0);
        }
        else {
          // In grid mode the same value is logged twice, under channel 7 and channel 71.
          logSample(71, d);
          activity.updateGridCell(24, d);

          // The value keeps its sign, so "FFF6" gives -10 and then -1.0.
          d = (short)parseHex(input, index + 32, 4) / 10f;
          logSample(72, d);
          activity.updateGridCell(28, d);

          d = (short)parseHex(input, index + 36, 4) / 10f;
          logSample(73, d);
          activity.updateGridCell(32, d);

          // Dividing by 2.55 maps 0–255 to 0–100, so 255 gives 100.
          d = parseHex(input, index + 56, 2) / 2.55f;
          activity.updateGridCell(52, d);
        }
      }

      // The raw value is shared through EcuSession; channelOffset decides whether the counter-14
      // branch reads rawChannels 18/19 or 20/21.
      if(frameCounter % 4 == 1) {
        float d = parseHex(input, index + 64, 2);

        EcuSession.rawChannels[2] = (int)d;
        EcuSession.channelOffset = d == 0 ? 0 : 2;

        // Any nonzero raw value shows as 1 on gauge 0,6.
        int i = d > 0 ? 1 : 0;

        activity.updateGauge(i, 0, 6);

        if(displayMode == 3) {
          activity.updateGridCell(60, i);

          float f = parseHex(input, index + 12, 4) / 656f;

          activity.updateGridCell(8, f);

          d = parseHex(input, index + 52, 2) / 100f;
          logSample(60, d);
          activity.updateGridCell(48, d);
        }
      }

      // Grid mode only: three four-digit values in thousandths at offsets 16, 20 and 24, logged as
      // channels 91 to 93.
      if(frameCounter % 4 == 3 && displayMode == 3) {
        float d = parseHex(input, index + 16, 4) / 1000f;

        logSample(91, d);

        activity.updateGridCell(12, d);

        d = parseHex(input, index + 20, 4) / 1000f;

        logSample(92, d);

        activity.updateGridCell(16, d);

        d = parseHex(input, index + 24, 4) / 1000f;

        logSample(93, d);

        activity.updateGridCell(20, d);
      }

      // Once per 16 frames. For example, raw 200 (0xC8) becomes 200 × 0.07078 = 14.156 before
      // reaching updateMixture.
      if(frameCounter % 16 == 2) {
        float d = parseHex(input, index + 50, 2);

        d *= 0.07078f;

        activity.updateMixture(d);

        if(displayMode == 3) {
          logSample(50, d);

          activity.updateGridCell(46, d);

          // rawChannels 16 and 17 are read from EcuSession as stored there and scaled like the
          // mode-2 value, by 1/51.
          d = EcuSession.rawChannels[16] / 51f;

          activity.updateGridCell(76, d);

          d = EcuSession.rawChannels[17] / 51f;

          activity.updateGridCell(80, d);
        }
      }

      if(frameCounter % 16 == 6 && displayMode == 3) {
        // XOR with 1 flips the low bit: 0 shows 1, 1 shows 0 and 2 shows 3.
        float d = parseHex(input, index + 60, 2) ^ 1;

        activity.updateGridCell(56, d);

        d = parseHex(input, index + 62, 2);

        activity.updateGridCell(58, d);
      }

      // Once per 16 frames: raw × 0.625 − 30, so 0x80 (128) gives 50.
      if(frameCounter % 16 == 10) {
        float d = parseHex(input, index + 48, 2) * 0.625f - 30;

        // Logged in Celsius before conversion; with tempUnit the shown value becomes 50 × 1.8 + 32
        // = 122.
        logSample(3, d);

        d = d * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);

        if(displayMode < 3) {
          // The gauge receives the truncated integer, while the grid gets the float.
          activity.updateGauge((int)d, 2, 0);
        }
        else {
          activity.updateGridCell(44, d);

          d = parseHex(input, index + 46, 2) * 0.625f - 30;

          logSample(31, d);

          d = d * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);

          activity.updateGridCell(42, d);
        }
      }

      // Uses the channelOffset set by the most recent counter-1 frame, so the pair read here
      // follows that frame's raw value.
      if(frameCounter % 16 == 14 && displayMode == 3) {
        float d = EcuSession.rawChannels[18 + EcuSession.channelOffset] / 128f;

        activity.updateGridCell(68, d);

        d = EcuSession.rawChannels[19 + EcuSession.channelOffset] / 128f;

        activity.updateGridCell(72, d);

        d = EcuSession.rawChannels[14];

        activity.updateGridCell(64, d);
      }
    }
  }

  /**
   * Appends a line of the form "007;800;1.5", with the id zero-padded to three digits, the
   * timestamp in milliseconds and the value. Nothing is written unless both csvLogEnabled and
   * logOn are set.
   */
  @SuppressLint("DefaultLocale")
  private static void logSample(int id, float value) {
    if(!csvLogEnabled | !logOn) return;

    // && binds tighter than ||: mode 1 logs every id, mode 3 only ids in loggedChannels, and other
    // modes nothing.
    if(!(displayMode == 1 || displayMode == 3 && activity.loggedChannels.contains(id))) return;

    // Milliseconds within a 10-second window, 0–9999.
    int clock = (int)(System.currentTimeMillis() % 10000);

    // The first sample fixes the base, clears the wrap count and tells the activity that logging
    // has started.
    if(!logStarted) {
      timeBase = clock;
      logWrapCount = lastLogTime = 0;
      logStarted = true;
      activity.setLogging(csvLogEnabled, true);
    }

    // With base 9500 and clock 300 after one wrap, this gives 300 + 10000 - 9500 = 800 ms since the
    // first sample.
    timestamp = clock + 10000 * logWrapCount - timeBase;

    // the clock is taken modulo 10 s, so a step back means it wrapped
    if(lastLogTime > timestamp) {
      // Example: lastLogTime 9800 and a new raw timestamp of 200 give one more wrap and 10200.
      // Only one wrap is added per call, so samples are assumed to arrive less than 10 s apart.
      ++logWrapCount;
      timestamp += 10000;
    }

    lastLogTime = timestamp;

    activity.writeLog(String.format("%03d", id) + ";" + timestamp + ";" + value + "\n");
  }

  // reads len ASCII hex digits; any other character counts as 0
  private static int parseHex(final byte[] text, int offset, int len) {
    // The accumulator is a short, so four digits above 7FFF come back negative ("FFFF" gives -1),
    // while two digits always give 0–255.
    short value = 0;

    for(int i = 0; i < len; ++i) {
      byte ch = text[offset + i];

      value <<= 4;

      // Accepts '0'–'9' and uppercase 'A'–'F' only; lowercase letters add 0.
      value += ((ch >= 0x30) & (ch < 0x3A)) ? ch - 0x30 : (ch >= 0x41 & ch < 0x47 ? ch - 0x37 : 0);
    }

    return value;
  }

  /**
   * Decodes one PID reply at offset. Its layout depends on the EcuSession protocol flags. The
   * value is scaled per PID and sent to gauges, log or grid.
   */
  public void decodePid(final byte[] frame, int offset) {
    // Default scale for the millivolt-style cases; case 24 and the 4/8/16 group replace it when
    // nativeScaling is off.
    float multiplier = 4.887f;
    float result;

    int pidKey;

    // With speedUnit 1, km/h values are multiplied by this mile factor.
    float speedFactor = speedUnit == 1 ? 0.6213712f : 1;
    // Cleared by the default case and by case 97 in one mode, so those values skip the grid update
    // at the end.
    boolean inGrid = true;

    // the PID number and value layout depend on the ECU protocol
    if(EcuSession.longPidHeader) {
      // Key is the PID byte plus 0x8000; the value is big-endian across the bytes after it. A
      // length byte of 5 two places back gives i = 2..0, so three bytes b1<<16 | b2<<8 | b3.
      pidKey = frame[offset] + 0x8000;
      result = 0;

      for(int i = frame[offset - 2] - 3, k = 1; i >= 0; --i) {
        result += (frame[offset + k++] & 0xFF) << (i * 8);
      }
    }
    else if(EcuSession.littleEndianValue) {
      // Two-byte key, then a little-endian value: bytes 0x34, 0x12 give 0x1234.
      pidKey = (frame[offset] << 8) | (0x00FF & frame[offset + 1]);
      result = ((frame[offset + 3] & 0xFF) << 8) | (frame[offset + 2] & 0xFF);
    }
    else if(EcuSession.nibbleLengthHeader) {
      // Key is the unsigned PID byte plus 0x18000, so byte 0x30 gives 98352; the byte count comes
      // from the low nibble four bytes back.
      pidKey = (0xFF & frame[offset]) + 0x18000;
      result = 0;

      for(int i = (frame[offset - 4] & 0x0F) - 3, k = 1; i >= 0; --i) {
        result += (frame[offset + k++] & 0xFF) << (i * 8);
      }
    }
    else if(EcuSession.singleBytePid) {
      // Key is the byte plus 0x4000 (PID 0 gives 16384); the value is a single signed byte, -128
      // to 127.
      pidKey = (0x00FF & frame[offset]) + 0x4000;

      result = (frame[offset + 1]);
    }
    else {
      // + binds tighter than |, so the extended offset is added to the low byte before the OR;
      // bytes 00 05 with extendedPids give 65541. offsetPidHigh lowers the first byte by one.
      pidKey = (frame[offset] - (EcuSession.offsetPidHigh ? 1 : 0)) << 8 | (0x00FF & frame[offset + 1]) + (EcuSession.extendedPids ? 0x10000 : 0);
      // Big-endian 16-bit value masked to 0–65535.
      result = ((frame[offset + 2] << 8) | (0x00FF & frame[offset + 3])) & 0xFFFF;
    }

    // Several cases fall through to share scaling, such as 24 into 2, 20 into 98374, 64 into 65,
    // 256 into 98352 and 32773 into 4627. Cases that leave via break still reach the grid update.
    switch(pidKey) {
    case 0:
      // Raw 1023 gives 1023 × 4.887 / 1000 ≈ 5.0.
      result = result * 4.887f / 1000;
      activity.updateGauge(result, 2, 0);
      if(displayMode == 2) activity.updatePanel(result, 1);
      break;
    case 1:
      // Maps 0–255 to percent, so 128 gives about 50.2; gaugeValues[0] keeps it times ten.
      result = result * 100 / 255;
      gaugeValues[0] = result * 10;
      logSample(1, result);
      if(displayMode < 3) activity.updateGauge(result, 0, 0);
      break;
    case 3:
      result *= EcuSession.nativeScaling ? 1 : 10;
      // The channel depends on ecuCode: 2 when it contains "7", otherwise 20.
      if(ecuCode.contains("7")) logSample(2, result);
      else logSample(20, result);
      // Gauge set 1 is used when any of the six profiles is active, otherwise set 0.
      if(displayMode < 3) activity.updateGauge((int)result, (EcuSession.ecuProfileOne | EcuSession.ecuProfileTwo | EcuSession.ecuProfileThree | EcuSession.ecuProfileFour | EcuSession.ecuProfileFive | EcuSession.ecuProfileSix) ? 1 : 0, 0);
      break;
    case 4:
    case 8:
    case 16:
      // Without nativeScaling, raw 255 × 19.608 / 1000 gives about 5.0.
      if(!EcuSession.nativeScaling) multiplier = 19.608f;
      result = result * multiplier / 1000;
      break;
    case 24:
      // Falls into the shared scaling below with multiplier 5 when nativeScaling is off.
      if(!EcuSession.nativeScaling) multiplier = 5;
    case 2:
    case 22:
    case 52:
    case 54:
    case 56:
    case 60:
      result = result * multiplier / 1000;
      break;
    case 5:
    case 65543:
      result /= 50;
      logSample(26, result);
      break;
    case 32776:
      result *= 0.0193278f;
      logSample(26, result);
      break;
    case 7:
    case 98364:
    case 98389:
      result /= 10;
      logSample(50, result);
      activity.updateMixture(result);
      break;
    case 65557:
      result /= 10.5f;
      logSample(50, result);
      activity.updateMixture(result);
      break;
    case 4368:
      result *= 0.078432f;
      logSample(50, result);
      activity.updateMixture(result);
      break;
    case 32778:
      result *= 0.078125f;
      logSample(50, result);
      activity.updateMixture(result);
      break;
    case 9:
    case 65539:
    case 98355:
      // Subtracts 40 and logs Celsius before unit conversion, so raw 130 logs 90 and shows 194
      // with tempUnit.
      result -= 40;
      logSample(3, result);
      result = result * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);
      // Only mode 1 shows this on a gauge; other modes only log it or send it to the grid.
      if(displayMode == 1) activity.updateGauge((int)result, 2, 0);
      break;
    case 4353:
      // Uses only the low byte, minus 60.
      result = ((int)result & 0xFF) - 60;
      logSample(3, result);
      result = result * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);
      if(displayMode == 1) activity.updateGauge((int)result, 2, 0);
      break;
    case 32774:
      // Truncated to a whole degree before logging: 171 gives 76.875, stored as 76.
      result = (int)(result * 0.625 - 30.0);
      logSample(3, result);
      result = result * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);
      if(displayMode == 1) activity.updateGauge((int)result, 2, 0);
      break;
    case 17:
    case 65540:
    case 98354:
      result -= 40;
      // Logged as channel 31 and shown only in the grid, never on a gauge.
      logSample(31, result);
      result = result * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);
      break;
    case 4355:
      result = ((int)result & 0xFF) - 60;
      logSample(31, result);
      result = result * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);
      break;
    case 32775:
      result = (int)(result * 0.625 - 30.0);
      logSample(31, result);
      result = result * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0);
      break;
    case 48:
      result /= 10;
      break;
    case 38:
    case 65537:
    case 65538:
    case 65560:
      result /= 51;
      break;
    case 65576:
    case 98358:
      result /= 200;
      break;
    case 98359:
      // Profiles seven and eight divide by 200 without logging; others divide by 100 and log
      // channel 9.
      if(EcuSession.ecuProfileSeven | EcuSession.ecuProfileEight) result /= 200;
      else {
        result /= 100;
        logSample(9, result);
      }
      break;
    case 49:
      // When scaling is not native, the value is multiplied by ten and logged; otherwise it goes
      // to gauge 0,3 and sets gauge 0,4 to 1.
      if(!EcuSession.nativeScalingSecondary) {
        result *= 10;
        logSample(24, result);
        if(displayMode < 3) activity.updateGauge((int)result, 2, 0);
        break;
      }
      activity.updateGauge((int)result, 0, 3);
      activity.updateGauge(1, 0, 4);
      break;
    case 33: {
      // number of significant bits of the value
      int bits = 0;
      // Counts bits up to the highest set one: 5 (0b101) gives 3, and 0 gives 0.
      for(int v = (int)result; v > 0; v >>= 1) ++bits;
      logSample(5, bits);
      activity.updateGauge(bits, 0, 3);
      activity.updateGauge(1, 0, 4);
      break;
    }
    case 32779:
      logSample(5, (int)result);
      activity.updateGauge((int)result, 0, 3);
      activity.updateGauge(1, 0, 4);
      break;
    case 98434:
      logSample(5, (int)result);
      activity.updateGauge(result, 0, 3);
      activity.updateGauge(1, 0, 4);
      break;
    case 32836: {
      float hours = result / 3600;
      // Seconds become hours.minutes: 5400 s is 1.5 h, shown as 1.30.
      result = (int)hours + (int)((hours - (int)hours) * 60) / 100f;
      break;
    }
    case 289:
      // Raw 200 gives 200 / 2 − 64 = 36.
      result = result / 2 - 64;
      logSample(72, result);
      break;
    case 32791:
      // Raw 200 gives 71.617 − 22.92 ≈ 48.70.
      result = result * 0.3580859f - 22.92f;
      logSample(72, result);
      break;
    case 98380:
      result /= 10;
      logSample(72, result);
      break;
    case 290:
      result = result / 2 - 64;
      logSample(73, result);
      break;
    case 32792:
      result = result * 0.3580859f - 22.92f;
      logSample(73, result);
      break;
    case 98381:
      result /= 10;
      logSample(73, result);
      break;
    case 291:
      result = result / 2 - 64;
      logSample(74, result);
      break;
    case 32793:
      result = result * 0.3580859f - 22.92f;
      logSample(74, result);
      break;
    case 98382:
      result /= 10;
      logSample(74, result);
      break;
    case 288:
      result = result / 2 - 64;
      // Logged as channel 7 when ecuCode contains "3", otherwise as 71.
      logSample(ecuCode.contains("3") ? 7 : 71, result);
      break;
    case 32790:
      result = result * 0.3580859f - 22.92f;
      logSample(71, result);
      break;
    case 98379:
      result /= 10;
      logSample(71, result);
      break;
    case 66:
    case 68:
    case 70:
    case 71:
    case 72:
    case 84:
    case 85:
    case 86:
    case 87:
    case 88:
    case 89:
    case 90:
    case 96:
    case 99:
    case 100:
    case 101:
    case 104:
    case 105:
    case 112:
    case 113:
    case 114:
    case 115:
    case 116:
    case 117:
    case 311:
    case 356:
    case 386:
    case 65546:
    case 65558:
      // Keeps only the low 16 bits, since the long-header layout can assemble wider values.
      result = (int)result & 0xFFFF;
      break;
    case 320:
      result = (int)result & 0xFF;
      break;
    case 98433:
      // Gauge 0,5 shows 1 when the raw value is 0; the grid gets the low nibble with bit 0
      // flipped.
      activity.updateGauge(result == 0 ? 1 : 0, 0, 5);
      result = ((int)result & 0xF) ^ 1;
      break;
    case 98439:
      result = (int)result ^ 1;
      break;
    case 98470:
      // Only frames whose byte four places back has 18 in its low seven bits are handled; others
      // return before the grid update.
      if((frame[offset - 4] & 0x7F) != 18) return;
      // Packs four nibbles, flipping bit 0 of the upper three: nibbles 1, 0, 1, 0 give 0x1011 =
      // 4113.
      result = frame[offset + 9] & 0xF
          | (frame[offset + 10] & 0xF ^ 1) << 4
          | (frame[offset + 13] & 0xF ^ 1) << 8
          | (frame[offset + 16] & 0xF ^ 1) << 12;
      break;
    case 64:
      activity.updateGauge(result == 0 ? 1 : 0, 0, 5);
    case 65:
    case 102:
      // Inverts the low eight bits, so 15 becomes 240.
      result = (int)result ^ 0xFF;
      break;
    case 20:
      // Multiplies first, then falls into the divide by 1000 and channel 62 log.
      result *= 4.887f;
    case 98374:
    case 98392:
      result /= 1000;
      logSample(62, result);
      break;
    case 21:
      result /= 200;
      logSample(62, result);
      break;
    case 18:
      result = result * 4.887f / 1000;
      // The log channel depends on ecuCode: 60 when it contains "M", otherwise 61.
      logSample(ecuCode.contains("M") ? 60 : 61, result);
      break;
    case 19:
      result /= 200;
      // Channel 60 when ecuCode contains "S", otherwise 61.
      logSample(ecuCode.contains("S") ? 60 : 61, result);
      break;
    case 23:
      result *= EcuSession.nativeScalingSecondary ? 1 : 10;
      logSample(22, result);
      if(displayMode < 3) activity.updateGauge((int)result, 1, 0);
      break;
    case 118:
      // Multiplier 5 when secondary scaling is not native, otherwise the default 4.887.
      result = result * (!EcuSession.nativeScalingSecondary ? 5 : multiplier) / 1000;
      if(displayMode < 3) activity.updateGauge(result, 2, 0);
      if(displayMode == 2) activity.updatePanel(result, 1);
      break;
    case 119:
      result = Math.round(result * 100 / 255);
      gaugeValues[0] = result * 10;
      logSample(14, result);
      if(displayMode < 3) activity.updateGauge(result, 0, 0);
      break;
    case 256:
    case 65595:
      // Truncates to tens of one fortieth: 3400 gives 85 and then 850, before joining the
      // engine-running path below.
      result = (int)(result / 40) * 10;
    case 98352:
      gaugeValues[1] = result;
      logSample(0, result);
      MainActivity.engineRunning = (int)result > 350 ? 1 : 0;
      if(MainActivity.engineRunning != MainActivity.lastEngineRunning) activity.onEngineStateChanged();
      if(displayMode > 0 && displayMode < 3) activity.updateGauge(result, 0, 1);
      break;
    case 4356:
      // Rounds down to tens: 847 becomes 840.
      result = (int)(result / 10) * 10;
      logSample(0, result);
      MainActivity.engineRunning = (int)result > 350 ? 1 : 0;
      if(MainActivity.engineRunning != MainActivity.lastEngineRunning) activity.onEngineStateChanged();
      if(displayMode > 0 && displayMode < 3) activity.updateGauge(result, 0, 1);
      break;
    case 32777:
      // Raw 100 gives 39.0625, truncated to 39 and shown as 390; no engine-running update is made
      // here.
      result = (int)(result * 0.390625) * 10;
      logSample(0, result);
      if(displayMode > 0 && displayMode < 3) activity.updateGauge(result, 0, 1);
      break;
    case 257:
      // With gpsEnabled the case ends at once, leaving the raw value for the grid step below.
      if(gpsEnabled) break;
      {
        // Negative values count as 0, and the value is capped at 299 × speedFactor. It is logged before
        // conversion to the display unit.
        float speed = result < 0 ? 0 : result;
        if(speed > 299 * speedFactor) speed = 299 * speedFactor;
        logSample(4, speed);
        result = speed * speedFactor;
        activity.updateGauge(result, 0, 2);
      }
      break;
    case 98387:
      // Profiles seven and eight stop here; others fall into the speed handling below.
      if(EcuSession.ecuProfileSeven | EcuSession.ecuProfileEight) break;
    case 65552:
    case 98425:
      if(gpsEnabled) break;
      {
        float speed = result < 0 ? 0 : result;
        if(speed > 299 * speedFactor) speed = 299 * speedFactor;
        logSample(4, speed);
        result = speed * speedFactor;
        activity.updateGauge((int)result, 0, 2);
      }
      break;
    case 32780:
      if(gpsEnabled) break;
      {
        // This key carries speed in half units, so the value is halved before the same clamp.
        float speed = result * 0.5f;
        if(speed < 0) speed = 0;
        if(speed > 299 * speedFactor) speed = 299 * speedFactor;
        logSample(4, speed);
        result = speed * speedFactor;
        activity.updateGauge((int)result, 0, 2);
      }
      break;
    case 258:
      // Raw 65535 gives about 200 − 100 = 100.
      result = result * 3.0518f / 1000 - 100;
      logSample(ecuCode.contains("G") ? 40 : 41, result);
      break;
    case 263:
    case 65562:
      result = result * 100 / 255;
      logSample(6, result);
      break;
    case 264:
      result = result * 10 / 40;
      break;
    case 265:
      result = result * 3.0518f / 1000 - 100;
      logSample(42, result);
      break;
    case 272:
      result /= 1000;
      logSample(ecuCode.contains("N") ? 9 : 91, result);
      break;
    case 273:
      result /= 1000;
      logSample(92, result);
      break;
    case 274:
      result /= 1000;
      logSample(93, result);
      break;
    case 275:
      result /= 1000;
      logSample(94, result);
      break;
    case 304:
      result /= 1000;
      if(ecuCode.contains("X")) logSample(8, result);
      else logSample(81, result);
      break;
    case 305:
      result /= 1000;
      logSample(82, result);
      break;
    case 306:
      result /= 1000;
      logSample(83, result);
      break;
    case 307:
      result /= 1000;
      logSample(84, result);
      break;
    case 313:
      // Only sets the status-bar flag when the value is positive; the grid gets the raw value.
      statusBar.setTPS(result > 0);
      break;
    case 324:
    case 325:
    case 328:
    case 329:
    case 341:
    case 342:
    case 343:
    case 344:
    case 355:
      // Centres the byte on 128 as a percentage: 192 gives 50 and 64 gives -50.
      result = ((result - 128) * 100) / 128;
      break;
    case 352:
    case 353:
    case 4360:
    case 4362:
    case 4374:
    case 4375:
    case 4376:
    case 4377:
    case 4400:
    case 4423:
    case 4424:
    case 4425:
    case 4427:
    case 4486:
    case 65836:
    case 98362:
    case 98413:
    case 98438:
    case 98440:
    case 98441:
    case 98454:
      // These keys pass the raw value unchanged to the grid.
      break;
    case 368:
      result = result * 100 / 255;
      logSample(12, result);
      break;
    case 369:
    case 389:
    case 65611:
      result = result * 100 / 255;
      break;
    case 4428:
      // Keeps the high byte; its bit 0 drives gauge 0,5.
      result = (int)result >> 8;
      activity.updateGauge((int)result & 1, 0, 5);
      break;
    case 32773:
      // Scales and then falls into the shared channel-2 log and gauge.
      result *= 0.0193278f;
    case 4627:
    case 98400:
      logSample(2, result);
      if(displayMode < 3) activity.updateGauge((int)result, 1, 0);
      break;
    case 98372:
      if(EcuSession.ecuProfileSeven | EcuSession.ecuProfileEight) logSample(20, result);
      else logSample(2, result);
      if(displayMode < 3) activity.updateGauge((int)result, 1, 0);
      break;
    case 16384:
      activity.updatePanel(result, 11);
      break;
    case 16385:
      activity.updatePanel(result, 12);
      break;
    case 16386:
      activity.updatePanel(result, 13);
      break;
    case 16388:
      activity.updatePanel(result, 14);
      break;
    case 16643:
    case 82179:
      // Keeps the high byte, so 0x0213 gives 2; the closed-loop flag is shown only for 2 in mode
      // 1.
      result = (int)(result / 256);
      statusBar.setCloseLoop(result == 2 && displayMode == 1);
      break;
    case 32772: {
      // Capped at 100 but not floored, so raw values below 213 give a negative percent; raw 892
      // gives about 100.
      float percent = (result - 213) * 0.14727542f;
      if(percent > 100) percent = 100;
      logSample(1, (int)percent);
      result *= 0.004882813f;
      if(displayMode == 2) activity.updateGauge(result, 2, 0);
      else if(displayMode == 3) result = (int)(result * 1000) + percent / 1000;
      else activity.updateGauge(percent, 0, 0);
      break;
    }
    case 32782:
      result *= 2;
      logSample(91, result);
      break;
    case 32783:
      result *= 2;
      logSample(92, result);
      break;
    case 32784:
      result *= 2;
      logSample(93, result);
      break;
    case 32785:
      result *= 2;
      logSample(94, result);
      break;
    case 32798:
      // Raw 128 gives 0, and each step is 8.
      result = result * 8 - 1024;
      logSample(66, result);
      break;
    case 32799:
      result = result * 8 - 1024;
      logSample(67, result);
      break;
    case 32801:
      result = result * 8 - 1024;
      logSample(68, result);
      break;
    case 32802:
      result = result * 8 - 1024;
      logSample(69, result);
      break;
    case 32852:
      // statusMode is reset to 0 before the value is applied, unlike case 97, which sets it to 1.
      EcuSession.statusMode = 0;
      EcuSession.applyStatusValue((int)result);
      break;
    case 32859:
      // One step is 1/51.2, so 256 gives 5.0.
      result *= 0.01953125f;
      if(displayMode == 2) activity.updatePanel(result, 1);
      break;
    case 32870:
      result *= 0.01953125f;
      if(displayMode == 2) activity.updatePanel(result, 2);
      break;
    case 34:
      result /= 100;
      break;
    case 35:
      result = result * 100 / 255;
      if(displayMode == 2) activity.updatePanel(result, 2);
      break;
    case 51:
      if(displayMode == 2 && MainActivity.engineRunning == 1) {
        // Only while the engine runs in mode 2: 65535 gives 2, any other value 1.
        statusBar.setBalanced(result != 65535 ? 1 : 2);
      }
      break;
    case 53:
      result = result * 100 / 255;
      logSample(11, result);
      break;
    case 55:
      result = result * 100 / 255;
      logSample(14, result);
      break;
    case 97:
      result = (int)result & 0xFFFF;
      // With offsetPidHigh in grid mode, statusMode becomes 1 and the value stays out of the grid.
      if(EcuSession.offsetPidHigh && displayMode == 3) {
        EcuSession.statusMode = 1;
        inGrid = false;
      }
      break;
    case 98:
    case 65545:
    case 98435:
      result = (int)result & 0xFFFF;
      logSample(18, result);
      break;
    case 65541:
      // Raw 128 gives 0; the panel stores tenths and is updated only if its view exists and
      // carries the tag "1".
      result = result / 1.28f - 100;
      firstPanelReading = (int)(result * 10);
      panelReadingFlags |= 1;
      if(activity.coValueView != null && displayMode == 2 && activity.coValueView.getTag().equals("1")) activity.updatePanel(firstPanelReading, 4);
      break;
    case 65544:
      // The log gets the truncated value, and the gauge and grid get the float.
      result = result / 2f - 64;
      logSample(7, (int)result);
      if(displayMode < 3) activity.updateGauge(result, 1, 0);
      break;
    case 65551:
      activity.updateGauge(result == 0 ? 1 : 0, 0, 5);
      break;
    case 65559:
      // With range 58, raw 116 gives 116 > 100, so the range becomes 116 and 100 is shown; a later
      // raw 58 then shows 29.
      result = result * 58 / throttleRange;
      if(result > 100) {
        throttleRange = (int)result;

        result = 100;
      }

      gaugeValues[0] = result * 10;
      logSample(1, result);
      if(displayMode < 3) activity.updateGauge(result, 0, 0);
      break;
    case 65612:
      result /= 312;
      logSample(81, result);
      break;
    case 65613:
      result /= 312;
      logSample(82, result);
      break;
    case 65614:
      result /= 312;
      logSample(83, result);
      break;
    case 65615:
      result /= 312;
      logSample(84, result);
      break;
    case 66565:
      result /= 312;
      logSample(91, result);
      break;
    case 66566:
      result /= 312;
      logSample(92, result);
      break;
    case 66567:
      result /= 312;
      logSample(93, result);
      break;
    case 66568:
      result /= 312;
      logSample(94, result);
      break;
    case 74546:
      // Recomputed from bytes 2 and 3 directly: 128 and 0 give 0. It is stored in tenths with flag
      // bit 4.
      result = (((frame[offset + 2] & 0xFF) / 1.28f) + ((frame[offset + 3] & 0xFF) / 327.68f)) - 100;
      thirdPanelReading = (int)(result * 10);
      panelReadingFlags |= 4;
      if(activity.ltftValueView != null && displayMode == 2 && activity.ltftValueView.getTag().equals("1")) activity.updatePanel(thirdPanelReading, 6);
      break;
    case 74549:
      // Raw 100 gives 4.7, and raw 147 or above gives 0.
      result = 147 - result;
      result *= result > 0 ? 0.1f : 0;
      break;
    case 74551:
      // Stored unscaled with flag bit 2, and shown on panel 5 only under the same view and tag
      // checks.
      secondPanelReading = (int)result;
      panelReadingFlags |= 2;
      if(activity.iacvValueView != null && displayMode == 2 && activity.iacvValueView.getTag().equals("1")) activity.updatePanel(secondPanelReading, 5);
      break;
    case 74566:
      result *= 10;
      break;
    case 74567:
      result = result / 1.28f - 100;
      logSample(51, result);
      break;
    case 98356:
    case 98363:
      // The raw value already is in tenths, so it is stored before dividing by 10.
      gaugeValues[0] = result;
      result /= 10;
      logSample(1, result);
      if(displayMode < 3) activity.updateGauge(result, 0, 0);
      break;
    case 98432:
      result /= 2.55f;
      gaugeValues[0] = result * 10;
      logSample(1, result);
      if(displayMode < 3) activity.updateGauge(result, 0, 0);
      break;
    case 4364:
      // Full scale 32767 gives 100.
      result = result * 100 / 32767;
      logSample(1, result);
      if(displayMode < 3) activity.updateGauge(result, 0, 0);
      break;
    case 98357:
      result /= 10;
      logSample(7, result);
      break;
    case 98383:
      result /= 100;
      logSample(91, result);
      break;
    case 98360:
    case 98384:
      result /= 100;
      logSample(92, result);
      break;
    case 98385:
      result /= 100;
      logSample(93, result);
      break;
    case 98386:
      result /= 100;
      logSample(94, result);
      break;
    case 98365:
      // Treats the byte as signed: 200 becomes -56. Without a trim view the value is stored as
      // firstPanelReading instead.
      if(result > 127) result -= 256;
      if(activity.trimCoValueView == null) {
        firstPanelReading = (int)result;
      } else if(displayMode == 2 && activity.trimCoValueView.getTag().equals("1")) {
        activity.updatePanel(result, 7);
      }
      break;
    case 98373:
      if(EcuSession.ecuProfileSeven | EcuSession.ecuProfileEight) logSample(22, result);
      else {
        result /= 1000;
        logSample(61, result);
      }
      break;
    case 98375:
    case 98395:
      result /= 327.68f;
      // Values that pass 99 wrap negative: 32768 gives 100, then -100.
      if(result > 99) result -= 200;
      logSample(51, result);
      break;
    case 98376:
    case 98396:
      result /= 327.68f;
      if(result > 99) result -= 200;
      logSample(52, result);
      break;
    case 98377:
      if(result > 127) result -= 256;
      logSample(56, result);
      break;
    case 98378:
      if(result > 127) result -= 256;
      logSample(57, result);
      break;
    case 98391:
      result /= 1000;
      logSample(61, result);
      break;
    default:
      // Unknown keys are neither scaled nor sent to the grid.
      inGrid = false;
      break;
    }

    // The mask 0x6FFF clears bits 12, 15 and everything from 16 up, so protocol variants share
    // grid cells: 98352 (0x18030) becomes 48 and 4353 (0x1101) becomes 257. Cases that clear inGrid,
    // and all unknown PID keys, stay out of the grid.
    if(displayMode == 3 && inGrid) activity.updateGridCell(pidKey & 0x6FFF, result);
  }

  /**
   * Handles only ids whose high nibble is 0 or 1 and returns true when it shows a reading. Byte 7
   * bit 0x40 means not ready, the low nibble of byte 5 selects the reading type, and byte 4 holds
   * the value.
   */
  public boolean decodeStatusFrame(final byte[] entry, int offset) {
    final int id = entry[offset] & 0xFF;
    // For example, ids 0x00–0x0F are bank 0, ids 0x10–0x1F are bank 1, and 0x20 and above return
    // false.
    int bank = (id >> 4);

    if(bank <= 1) {
      float pressure;
      int readingType = entry[offset + 5] & 0x0F;

      // sensor not ready: after more than 10 such frames mark the gauges as unavailable
      if((entry[offset + 7] & 0x40) == 64) {
        // The count reaches 11 after eleven not-ready frames, so from the twelfth in a row both
        // gauges of that bank show -1.
        if(notReadyCounts[bank] > 10) {
          if(bank == 0) {
            activity.updateGauge(-1f, 0, 0);
            activity.updateGauge(-1f, 1, 0);
          }
          else {
            activity.updateGauge(-1f, 0, 1);
            activity.updateGauge(-1f, 1, 1);
          }
        }
        else notReadyCounts[bank]++;
        return false;
      }

      // Byte 4 holds the reading: pressure in 1/40 bar, temperature in degrees C plus 40.
      pressure = (entry[offset + 4] & 0xFF) / 40f;

      float temperature = (entry[offset + 4] & 0xFF) - 40;

      // Bit 0 of readingType picks pressure or temperature, and the bank picks the gauge set, so bank 1
      // temperature is case 3.
      switch(readingType % 2 + bank * 2) {
      case 0:
        // With milesUnit the value is multiplied by 14.5, so 2.3 becomes 33.35.
        activity.updateGauge(pressure * (milesUnit ? 14.5f : 1), 0, 10);
        // Only pressure readings reset the not-ready count; a temperature reading leaves it
        // unchanged.
        notReadyCounts[0] = 0;
        break;
      case 1:
        // Byte 40 gives 0 °C, or 32 with tempUnit.
        activity.updateGauge(temperature * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0), 1, 10);
        break;
      case 2:
        activity.updateGauge(pressure * (milesUnit ? 14.5f : 1), 0, 11);
        notReadyCounts[1] = 0;
        break;
      case 3:
        activity.updateGauge(temperature * (tempUnit ? 1.8f : 1) + (tempUnit ? 32 : 0), 1, 11);
      }

      return true;
    }
    else return false;
  }

  public void disableOutputs() {
    activity.setOutputs(false, false);
  }

  /**
   * speed is taken as km/h; valid says whether the GPS fix counts.
   */
  public void onSpeedUpdate(float speed, boolean valid) {
    // GPS speed is used only in odd display modes with gpsEnabled set. Otherwise the speed passed
    // on from here is forced to 0.
    boolean gps = (displayMode & 1) == 1 & gpsEnabled;
    boolean highlight = false;

    // The highlight follows fix validity in GPS modes and is always on in mode 2 without GPS.
    if(gps) highlight = valid;
    else if(displayMode == 2) highlight = true;

    float speedFactor = speedUnit == 1 ? 0.6213712f : 1;

    // Set whenever GPS is enabled and valid, whatever the display mode.
    gpsSpeedActive = gpsEnabled & valid;

    if(gps) {
      // Logged in km/h, before the unit factor, and only for a valid fix.
      if(valid) logSample(4, speed);
    }
    else speed = 0;

    if(displayMode == 3) {
      // extendedPids is checked first, then the nibble header, then the long header, so the speed
      // lands in the grid cell that PID speed uses for that protocol.
      int id = EcuSession.extendedPids ? 16 : EcuSession.nibbleLengthHeader ? 83 : EcuSession.longPidHeader ? 12 : 257;
      // Truncated after conversion: 100 km/h with speedUnit 1 shows 62.
      activity.updateGridCell(id, (int)(speed * speedFactor));
    }
    else activity.showSpeed((int)(speed * speedFactor), highlight, gps);
  }
}
