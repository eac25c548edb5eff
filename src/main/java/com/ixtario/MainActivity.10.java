package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.animation.Animation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {
	
	static boolean[] flags;

	static boolean autoConnect;  

	public static int idEcu = -1;  

	public static byte[] dataBuffer;
 
	private static boolean init = false;
	
	public static boolean verifyChk = true;
	private static boolean logging = false;
	
	static boolean debug = false;
	public static int baseValue = 0;
	public static int infoSourceIndex = 0;
	String[] fileNames;
	String ecuInfo;
	String descript;
	/**
	 * Loads a tune file, checks its header against the ECU options and stores its map tables.
	 * Returns a one-byte status: -2 when the header was read but the file was not accepted,
	 * 1 when the data was read, -1 after a read error.
	 */
	private byte[] loadTuneFile(String modPath ) 
	{
		byte b[] = new byte[1];
		boolean eof = false;
		InputStream rom = null;
		descript = null;
		ecuInfo = null;
		try
		{
			File file = new File(modPath );
			int fSize = (int) file.length();
			byte[] buffer = new byte[fSize];
			rom = new BufferedInputStream(new FileInputStream(file));

			int total = 0;
			int iSize = rom.available();
			byte[] readBytes = new byte[32];
			
			rom.mark(32);
			while (iSize > 0 && total < 32) {
				int f = rom.read(readBytes, total, 32 - total);
				iSize = rom.available();
				total += f;
				eof = (iSize < 0) ? true : false;
			}
			
			if(eof){
				return b;
			}

			int idEnc = (int)readLittleEndian(readBytes, 0, 4);
			if((idEnc != 3) & (idEnc != 202) & (idEnc != 2)){
				return b;
			}
					
			int optionBytes = idEnc == 3 ? 28 : 4;
			int ucsId = (int)readLittleEndian(readBytes, optionBytes, 2);
			b[0] = -2;
			if( (MainActivity.idEcu & 0x3000) == 0 ){

				// mask option match
				boolean matchOption = false;
				int option[] = idEnc == 202 ? OptionTable.optionListA : OptionTable.optionList;

				//set option match
				int optionMask = idEnc == 202 ? OptionTable.uCGOPTMASKA : OptionTable.uCGOPTMASK;
				for (int i = 0; i < option.length; i++) { 
					boolean y1 = ((int)Math.pow(2, i) & optionMask ) != 0;
						if((ucsId == option[i]) & y1){ 
							matchOption = true; 
							break; 
						} 
				}

				if( !matchOption ){
					return b;
				}

			}else
			{
				if((idEnc == 202 ? OptionTable.uCGOPTMASKA : OptionTable.uCGOPTMASK) != ucsId){ return b; }
				boolean y1 = (MainActivity.idEcu & 0xff80) == 0x2000;
				if( (y1 && (idEnc != 3)) || (!y1 && (idEnc == 3))){ return b; }
			}
			
			if(idEnc == 2){
				b[0] = 0x01;
					int remaining = (int) file.length();
					byte[] data = new byte[remaining];
					rom.reset();
					total = 0;
					while (iSize > 0 && remaining > 0) {
					int f = rom.read(data, total, remaining);
					iSize = rom.available();
					remaining -= f;
					total += f;
					eof = (iSize < 0) ? true : false;
					}
					if(eof){
						return b;
					}
						checkRange(data.length, 0, 66);
						int offset = (int)readLittleEndian(data, 16, 2);
						int headWarReg = data[21];
						int fuelLimitMap = data[22];
						int dataBuffer1 = (int)readLittleEndian(data, 57 + 3, 2);
						int dataBuffer2 = (int)readLittleEndian(data, 57 + 7, 2);
						int dataLength = axisLength(data, dataBuffer1);
						int dataLength2 = axisLength(data, dataBuffer2);
						short dataBuffer3[] = new short[dataLength];
						for (int i = 0; i < dataLength; i++) {
							dataBuffer3[i] = (short)readLittleEndian(data, dataBuffer1 + ((2+i)*2),2);
						}
						short dataBuffer4[] = new short[dataLength2];
						for (int i = 0; i < dataLength2; i++) {
							dataBuffer4[i] = (short)readLittleEndian(data, dataBuffer2 + ((2+i)*2),2);
						}

					int val = data[59] & 0xFF;
					
					if((val & 0xd0) != 0xd0 ){
						return b;
					}
						int datapos[] = findBlocks(data, 16577, dataBuffer1, 58, fuelLimitMap);
						if( datapos == null){
							return b;
						}
							int m = 0; int p = 0;
							for (int i = 0; i < datapos.length; i++) {
								if(m != datapos[i]){
									m = datapos[i];
									checkRange(data.length, m, dataLength * dataLength2);
									float dataBuffer5[] = new float[dataLength * dataLength2];
									for(int y = 0; y < dataLength; y++){
										for(int x = 0; x < dataLength2; x++){
											int in = data[(x * dataLength) + m + y];
											dataBuffer5[ y * dataLength2 + x] =  (in & 0xff) - 100;
										}
									}
									TableStore.setTable(dataBuffer3, dataBuffer4, dataBuffer5, (p << 8) + 01);	
									p++;
								}
							}
							MainActivity.verifyChk = p == headWarReg ? false:true;
						
						datapos = findBlocks(data, 16833, dataBuffer1, 58, fuelLimitMap);
						if( datapos != null){
							m = datapos[0];
							checkRange(data.length, m, dataLength * dataLength2);
							float dataBuffer5[] = new float[dataLength * dataLength2];
							for(int y = 0; y < dataLength; y++){
								for(int x = 0; x < dataLength2; x++){
									byte in = data[(x * dataLength) + m + y];
									dataBuffer5[ y * dataLength2 + x] =  (in - (in > 128 ? 256 : 0)) * 10;
								}
							}
							TableStore.setTable(dataBuffer3, dataBuffer4, dataBuffer5, 0x402);	

						}
						descript = EcuSession.readString(data, offset,256, true, false);
					
			}else if(idEnc == 3){
				b[0] = 0x01;
					int remaining = (int) file.length();
					byte[] data = new byte[remaining];
					rom.reset();
					total = 0;
					while (iSize > 0 && remaining > 0) {
					int f = rom.read(data, total, remaining);
					iSize = rom.available();
					remaining -= f;
					total += f;
					eof = (iSize < 0) ? true : false;
					}
					if(eof){
						return b;
					}
						checkRange(data.length, 0, 144);
						int offset = (int)readLittleEndian(data, 48, 2);
						int dataBuffer1 = (int)readLittleEndian(data, 138, 2);
						int dataBuffer2 = (int)readLittleEndian(data, 142, 2);
						int dataLength = axisLength(data, dataBuffer1);
						int dataLength2 = axisLength(data, dataBuffer2);
						short dataBuffer3[] = new short[dataLength];
						for (int i = 0; i < dataLength; i++) {
							dataBuffer3[i] = (short)readLittleEndian(data, dataBuffer1 + ((2+i)*2),2);
						}
						short dataBuffer4[] = new short[dataLength2];
						for (int i = 0; i < dataLength2; i++) {
							dataBuffer4[i] = (short)readLittleEndian(data, dataBuffer2 + ((2+i)*2),2);
						}

					int val = data[186 - 49] & 0xFF;
					
					if((val & 0xd0) != 0xd0 ){
						return b;
					}
						
						int datapos[] = findBlocks(data, 16577, dataBuffer1, 186 - 50, 1);
						if( datapos == null){
							return b;
						}
							int m = 0; int p = 0;
							for (int i = 0; i < datapos.length; i++) {
								if(m != datapos[i]){
									m = datapos[i];
									checkRange(data.length, m, dataLength * dataLength2);
									float dataBuffer5[] = new float[dataLength * dataLength2];
									for(int y = 0; y < dataLength2; y++){
										for(int x = 0; x < dataLength; x++){
											int in = data[(y * dataLength) + m + x];
											dataBuffer5[(x * dataLength2) + y] = (in & 0xff) - 100;
										}
									}
									TableStore.setTable(dataBuffer3, dataBuffer4, dataBuffer5, (p << 8) + 01);
									p++;
								}
							}
							MainActivity.verifyChk = p == 1 ? true:false;
						descript = EcuSession.readString(data, offset,256, true, false);
						
			}else{
				int size = 28;
				byte dataBuffer[] = new byte[size];
				iSize = rom.available();
				rom.reset();
				total = 0;
				while (iSize > 0 && size > 0) {
					int f = rom.read(dataBuffer, total, size);
					iSize = rom.available();
					total += f;
					size -= f;
					eof = (iSize < 0) ? true : false;
				}
				if(eof){
					return b;
				}
					int seqCount = (int)readLittleEndian(dataBuffer,10,2);
					int chunkSize = (int)readLittleEndian(dataBuffer,12,2);
					b[0] = 0x01;
					size = seqCount * 4 + chunkSize + 20;
					dataBuffer = new byte[size];
					total = 0;
					while (iSize > 0 && size > 0) {
						int f = rom.read(dataBuffer, total, size);
						iSize = rom.available();
						total += f;
						size -= f;
						eof = (iSize < 0) ? true : false;
					}
					if(eof){
						return b;
					}
					short dataBuffer3[] = new short[seqCount];
					for (int i = 0; i < seqCount; i++) {
						dataBuffer3[i] = (short)( readLittleEndian(dataBuffer, (chunkSize + (i*4)),2) * 10);
					}
					int dataLength = seqCount * 4;
					descript = EcuSession.readString(dataBuffer, 0, chunkSize, true, false);
					int m = (int)readLittleEndian(dataBuffer, chunkSize + dataLength, 2);
					int n = (int)readLittleEndian(dataBuffer, chunkSize + dataLength + 2, 2);
					if(m != 1){
						return b;
					}
						int xp = blockLength(n, seqCount, file.length());
						dataBuffer = new byte[xp];
						total = 0;
						while (iSize > 0 && xp > 0) {
							int f = rom.read(dataBuffer, total, xp);
							iSize = rom.available();
							total += f;
							xp -= f;
							eof = (iSize < 0) ? true : false;
						}
						if(eof){
							return b;
						}
							short dataBuffer4[] = new short[n];
							for (int i = 0; i < n; i++) {
								dataBuffer4[i] = (short)readLittleEndian(dataBuffer, i*4,2);
							}
							float dataBuffer5[] = new float[seqCount * n];
							for (int i = 0; i <  dataBuffer5.length; i++) {
								dataBuffer5[i] = (short)readLittleEndian(dataBuffer, (n+i)*4,2);
							}
							TableStore.setTable(dataBuffer3, dataBuffer4, dataBuffer5, m );
							MainActivity.verifyChk = true;
							// further tables follow, each behind a 20-byte header
							while(true){
								size = 20;
								dataBuffer = new byte[size];
								total = 0;
								while (iSize > 0 && size > 0) {
									int f = rom.read(dataBuffer, total, size);
									iSize = rom.available();
									total += f;
									size -= f;
									eof = (iSize < 0) ? true : false;
								}
								if(eof){
									return b;
								}
								m = (int)readLittleEndian(dataBuffer, 0,2); n = (int)readLittleEndian(dataBuffer, 2,2);
								
								if( (byte)m != 1 ){
									break;
								}
								MainActivity.verifyChk = false;
								xp = blockLength(n, seqCount, file.length());
								dataBuffer = new byte[xp];
								total = 0;
								while (iSize > 0 && xp > 0) {
									int f = rom.read(dataBuffer, total, xp);
									iSize = rom.available();
									total += f;
									xp -= f;
									eof = (iSize < 0) ? true : false;
								}
								if(eof){
									return b;
								}
									dataBuffer4 = new short[n];
									for (int i = 0; i < n; i++) {
										dataBuffer4[i] = (short)readLittleEndian(dataBuffer, i*4,2);
									}
									dataBuffer5 = new float[seqCount * n];
									for (int i = 0; i <  dataBuffer5.length; i++) {
										dataBuffer5[i] = (short)readLittleEndian(dataBuffer, (n+i)*4,2);
									}
									TableStore.setTable(dataBuffer3, dataBuffer4, dataBuffer5, m );
							}
				
			} 

			ecuInfo = file.getName().toString();
			updateFlags(false);
			logging = dataBuffer[0] > 0 ? true:false;
			configureChannel(infoSourceIndex > 0 ? infoSourceIndex :baseValue);
		} catch (IOException e)
		{
			if(MainActivity.debug){ Log.e("MainActivity", Log.getStackTraceString(e)); }
			eof = true;
		}
		finally
		{
			if (rom != null)
			{
				try
				{
					rom.close();
					if(eof==true){ 
						b[0] = -1;
					}
				}
				catch (IOException ex)
				{
					if(MainActivity.debug){ Log.e("MainActivity", Log.getStackTraceString(ex)); }
				}
			}
		}
			return b;
	}

	private static void checkRange(int length, int offset, int count) throws IOException {
		if (offset < 0 || count < 0 || offset > length - count) {
			throw new IOException("Tune file data out of range");
		}
	}

	private static int axisLength(byte[] data, int pos) throws IOException {
		checkRange(data.length, pos, 1);
		int len = data[pos];
		if (len < 0) {
			throw new IOException("Tune file data out of range");
		}
		checkRange(data.length, pos, (len + 2) * 2);
		return len;
	}

	private static int blockLength(int n, int seqCount, long limit) throws IOException {
		long length = ((long) n * seqCount + n) * 4;
		if (length < 0 || length > limit) {
			throw new IOException("Tune file data out of range");
		}
		return (int) length;
	}
	
}
