/*
 * Builds a lookup table that turns each EcuMode constant into a fixed number from 1 to 65, indexed
 * by the constant's ordinal. The table is filled once, in the static initializer, the first time
 * the class is used, and is only read after that. Because each slot is found through ordinal() at
 * load time, reordering EcuMode moves which slot a name uses but not the number stored for it.
 */
package com.ixtario;

class EcuModeSwitchMap {

    /**
     * Sized by EcuMode.values() at class load, which makes EcuMode initialise first and gives one
     * slot per constant. New int arrays start as zeros and no entry below stores 0, so a slot
     * still holding 0 marks a constant that got no number. Looking up a null mode throws
     * NullPointerException from ordinal().
     */
    static final int[] $MAP = new int[EcuMode.values().length];
    static {
        // Each assignment sits in its own try, so a constant missing from EcuMode at run time only
        // leaves its slot at 0. The NoSuchFieldError is swallowed, the remaining assignments still
        // run, and class initialisation does not fail.
        try {
            // Numbers follow this listing, not EcuMode's order: MODE_NULL stores 1 at whatever
            // index its ordinal gives, and MODE_INIT stores 2.
            $MAP[EcuMode.MODE_NULL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_INIT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_SESSION.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_SEED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Worked trace: if MODE_READ_DATA_BLOCK had ordinal 0, $MAP[0] would become 5, and
            // looking that mode up returns 5 in one array read, with no search.
            $MAP[EcuMode.MODE_READ_DATA_BLOCK.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_READ_SENSORS.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_READ_CODES.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_CLEAR_CODES.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ECU_ALIVE.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_READ_IDENT.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ACCESS.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_HIGH_SPEED.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_QUERY_PROG.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WRITE_TESTER.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WRITE_DATE.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ERASE_MEM.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ERASE_CMD.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_UPDATE_YMD.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_DIS_CAN.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Each literal appears once, rising by one from 1, so a number names exactly one mode.
            // MODE_REQ_ERASE gets 20 because it is the twentieth assignment.
            $MAP[EcuMode.MODE_REQ_ERASE.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_REQ_DOWNLOAD.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_REQ_PROGRAM.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_REQ_UPLOAD.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_SELF_LEARN.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_7SM_READ.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_IAW_READ.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_IAW_WRITE.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_IAW_PROGRAM.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_CLOSE_SESSION.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_READ_BLOCK.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_READ_MEM.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // Only the mode-to-number direction is stored, so turning a number back into its mode
            // means scanning the array for it.
            $MAP[EcuMode.MODE_SPEED_COM.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_START_PROG.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_IAW_SWITCH.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_START_DOWNLOAD.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_DOWNLOAD.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_IAW_CODE.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_DOWNLOAD_EXIT.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_END_PROG.ordinal()] = 39;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ECU_RESET.ordinal()] = 40;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ABS_DTC.ordinal()] = 41;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_ABS_CLR_DTC.ordinal()] = 42;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_BLEEDING.ordinal()] = 43;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_TPMS.ordinal()] = 44;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_TPMS_STATUS.ordinal()] = 45;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_INTERVAL.ordinal()] = 46;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_INSTR_READ.ordinal()] = 47;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // The assignments run top to bottom, but none depends on another, so their order only
            // decides which number each name gets.
            $MAP[EcuMode.MODE_INSTR_WRITE.ordinal()] = 48;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_INFO.ordinal()] = 49;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_VERSION.ordinal()] = 50;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_READ_MEM.ordinal()] = 51;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_DTC.ordinal()] = 52;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_CLEAR_DTC.ordinal()] = 53;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_SENSORS.ordinal()] = 54;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_BREAK.ordinal()] = 55;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // The literals are written out, so inserting a mode between two entries does not
            // renumber the later ones. It needs a number of its own, such as 66, to keep every
            // value distinct.
            $MAP[EcuMode.MODE_WALBRO_TPS.ordinal()] = 56;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_SET_VALUE.ordinal()] = 57;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_SET_INFOS.ordinal()] = 58;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_SYNC.ordinal()] = 59;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_UPROG.ordinal()] = 60;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_ERASING.ordinal()] = 61;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_ERASED.ordinal()] = 62;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_DOWNLOAD.ordinal()] = 63;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $MAP[EcuMode.MODE_WALBRO_END_PROG.ordinal()] = 64;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            // This is the last of 65 assignments. Any EcuMode constant beyond these keeps 0, and a
            // mode added after MODE_READ_ACTIVE continues the sequence with 66.
            $MAP[EcuMode.MODE_READ_ACTIVE.ordinal()] = 65;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
