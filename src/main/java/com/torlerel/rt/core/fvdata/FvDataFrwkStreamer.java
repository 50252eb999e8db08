package com.torlerel.rt.core.fvdata;

import com.torlerel.rt.core.util.TypeConversion;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * The FVData Framework (FvFrwk) serializer
 *      
 */
public class FvDataFrwkStreamer {

	public static final String DEFAULT_ENCODING = "UTF-8";

	/** Constant, data type FVPair */
    private static final int ET_FV_DATA_FEATUREVALUEPAIR     = 0;
    
    /** Constant, data type FVList */
    private static final int ET_FV_DATA_LIST                 = 1;
    
    /** Constant, data type FVU32Pair (unsigned 32Bit value) */
    private static final int ET_FV_DATA_FEATUREVALUEPAIR_U32 = 2;

    
    /**
	 * -recursive method- rechnet Gesamt-Size eines FvDataList. Tiefster Knoten
	 * in Konstrukt ist immer FvDataString.
	 * 
	 * @param p
	 *            IFvData, dessen Größe bestimmt werden soll.
	 * @param aLongLength
	 *            true: Size in std::string mit SizeType "unsigned int"
	 * @return IFvData Größe des FvDataList
	 */
    public static long getLengthItem(final IFvData p, boolean aLongLength) {
    	return getLengthItem(p, aLongLength, DEFAULT_ENCODING);
    }
    
    /**
	 * -recursive method- rechnet Gesamt-Size eines FvDataList. Tiefster Knoten
	 * in Konstrukt ist immer FvDataString.
	 * 
	 * @param p
	 *            IFvData, dessen Größe bestimmt werden soll.
	 * @param aLongLength
	 *            true: Size in std::string mit SizeType "unsigned int"
	 * @param pEncoding encoding of strings
	 * @return IFvData Größe des FvDataList
	 */
	public static long getLengthItem(final IFvData p, boolean aLongLength, String pEncoding) {
		long value = 0;
		try {
			if (!((p instanceof FvDataList) && p.getFeature().equals("_root_"))) {
				// Länge + Byte für Feature-Typ + Byte für Feature-Längenanzeige
				value += (aLongLength ? 5 : 3) + 1;

				// Feature-Name
				value += (p.getFeature().getBytes(pEncoding)).length;
			}
			if (p instanceof FvDataList) {
				// FvDataList, rekursiv
					FvDataList list = (FvDataList) p;
					for (IFvData i : list) {
					value += getLengthItem(i, aLongLength, pEncoding);
				}

			} else if (p instanceof FvDataString) {
				// FvDataString
				int lengthOfValue = p.getValue().getBytes(pEncoding).length; // for short converted value must not be too long
				if (lengthOfValue < 128)
					value += 1;			// Länge des Values als 7Bit Byte
				else if (lengthOfValue <= 16383)
					value += 2;			// Länge des Values als 15Bit Word
				else
					value += 4; 		// Länge des Values als Unsigned Long

				value += lengthOfValue;	// eigentlicher Value
				
			} else {
				// alle anderen Typen _enden_ hier, sie sind 4Byte in Größe
				value += 4;
			}

		} catch (IOException e) {
			System.out.println(e);
		}
		
		return value;
	}

    
	/**
	 * Liefert Typ des FvDatenobjektes.
	 * 
	 * @param p
	 *            IFvData, dessen Typ bestimmt werden soll.
	 * @return int Typbezeichnung
	 */
	public static int getTypeData(final IFvData p) {
		if (p instanceof FvDataString)
			return ET_FV_DATA_FEATUREVALUEPAIR;
		if (p instanceof FvDataList)
			return ET_FV_DATA_LIST;
		if (p instanceof FvDataLong)
			return ET_FV_DATA_FEATUREVALUEPAIR_U32;
		return -1;
	}

	
    /***
     * Nimmt IFvData entgegen. Schreibt die Daten in.
     * OutputStream. Rekursive Aufrufe für innere Container. 
     * (FvDataList). 
     * Flag entscheidet, ob kleine oder große Längenbytes gesetzt 
     * werden (für Letzteres String als unsigned int ablegen.)
     * @param p: FvData welches geschrieben werden soll
     * @param s: OutputStream
     * @param aLongLength   Gibt an, ob kleine oder große Längenbytes gesetzt werden 
     * @throws IOException 
     */
	public static void streamItem(final IFvData p, DataOutputStream s,
			boolean aLongLength) throws IOException {
		streamItem(p, s, aLongLength, DEFAULT_ENCODING);
	}

	
    
    /***
     * Nimmt IFvData entgegen. Schreibt die Daten in.
     * OutputStream. Rekursive Aufrufe für innere Container. 
     * (FvDataList). 
     * Flag entscheidet, ob kleine oder große Längenbytes gesetzt 
     * werden (für Letzteres String als unsigned int ablegen.)
     * @param p: FvData welches geschrieben werden soll
     * @param s: OutputStream
     * @param aLongLength   Gibt an, ob kleine oder große Längenbytes gesetzt werden 
     * @param pEncoding encoding used for strings
     * @throws IOException 
     */
	public static void streamItem(final IFvData p, DataOutputStream s,
			boolean aLongLength, String pEncoding) throws IOException {
		final boolean _isTop = (p instanceof FvDataList) && p.getFeature().equals("_root_");

		if (!_isTop) {
			final long _length = getLengthItem(p, aLongLength, pEncoding);

			final int _type = getTypeData(p);
			if (_type < 0)
				throw new IOException("Unsupported data type " + p.getClass().getName());
			if (!aLongLength && _length > 0xFFFF)
				throw new IOException("Item length " + _length + " exceeds short length");

			// Long- oder Short-Länge streamen
			if (aLongLength)
				s.write(TypeConversion.unsignedIntToLittleEndianByteArray(_length));
			else
				s.write(TypeConversion.unsignedShortToLittleEndianByteArray((int)_length));
			
			// Datentyp-Byte streamen
			s.writeByte(_type);

			// Featurnamenlängen-Byte streamen
			final byte[] featureBytes = p.getFeature().getBytes(pEncoding);
			s.writeByte(featureBytes.length);
			
			// eigentliches Feature streamen
			s.write(featureBytes);
		}

		// Wenn List, dann rekursiv
		if (p instanceof FvDataList) {
			FvDataList list = (FvDataList) p;
			for (IFvData i : list) {
				streamItem(i, s, aLongLength, pEncoding);
			}

		} else {
			// Wenn String, dann Value (Streamen ist bei Value etwas anders => 
			// Value muss als std::string gelesen und geschrieben werden, da
			// Länge im Stream nur unsigned int codiert.)
			if (p instanceof FvDataString) {
				final byte[] _stringBytes = p.getValue().getBytes(pEncoding);

				// (es wird das erste Bit auf 1 gesetzt, danach folgt eine 15Bit Zahl)
				if (_stringBytes.length < 128) {
					// 7Bit Zahl
					s.writeByte(_stringBytes.length);

				} else if (_stringBytes.length <= 16383) {
					// 15 Bit Zahl
					s.writeShort(_stringBytes.length | 0x8000);

				} else {
					// 31Bit Zahl
					s.write(TypeConversion.unsignedIntToBigEndianByteArray(0xC0000000L | _stringBytes.length));
				}

				// eigentlicher Wert
				s.write(_stringBytes);

			} else if (p instanceof FvDataLong) {
				FvDataLong wert = (FvDataLong) p;
				s.write(TypeConversion.unsignedIntToLittleEndianByteArray(wert.mValue));
			}
		}
	}
	
    
    /***
     * Liest die Daten aus dem übergebenen DataInputStream 
     * und baut ein neues FvData Objekt auf. 
     * Das interne Byteorder wird beachtet.
     * @param s: InputStream
     * @param aLongLength   Gibt an, ob kleine oder große Längenbytes gelesen wurden 
     * @return IFvData ist der Zeiger auf das neu aufgebaute Objekt
     * @throws IOException 
     * @throws IllegalStateException bei unbekanntem Datentyp-Byte im Eingabestream 
     */

	public static IFvData unstreamItem(DataInputStream s, boolean aLongLength)
			throws IOException, IllegalStateException {
		return unstreamItem(s, aLongLength, DEFAULT_ENCODING);
	}
	
	
    /***
     * Liest die Daten aus dem übergebenen DataInputStream 
     * und baut ein neues FvData Objekt auf. 
     * Das interne Byteorder wird beachtet.
     * @param s: InputStream
     * @param aLongLength   Gibt an, ob kleine oder große Längenbytes gelesen wurden 
     * @param pEncoding    encoding used for strings
     * @return IFvData ist der Zeiger auf das neu aufgebaute Objekt
     * @throws IOException 
     * @throws IllegalStateException bei unbekanntem Datentyp-Byte im Eingabestream 
     */
	public static IFvData unstreamItem(DataInputStream s,
			boolean aLongLength, String pEncoding) throws IOException,
			IllegalStateException {
		IFvData result = null;
		FvDataList topp = null;
		IFvData rc = null;

		// solange was im Stream
		while (s.available() > 0) {
			// ab dem zweiten Eintrag werden alle Einträge unter einem Root-Knoten gesammelt
			if (rc != null && result == null) {
				topp = new FvDataList("_root_");
				result = topp;
				topp.insertItem(rc);
			}

			// Gesamtlänge des Eintrags
			long raus;
			int szl; // Gröẞe des Längenindikators
			if (aLongLength) {
				raus = TypeConversion.readUnsignedIntLittleEndian(s);
				szl = 4;

			} else {
				raus = TypeConversion.readUnsignedShortLittleEndian(s);
				szl = 2;
			}

			raus -= szl;
			raus--; // Datentyp
			
			// Lesen Datentyp
			int _type = s.read();

			// Ergebnis ermitteln
			if (_type == ET_FV_DATA_LIST) {
				rc = unstreamList(s, null, raus, aLongLength, pEncoding);
			} else {
				if (_type == ET_FV_DATA_FEATUREVALUEPAIR) {
					rc = unstreamPair(s, null, pEncoding);
				} else if (_type == ET_FV_DATA_FEATUREVALUEPAIR_U32) {
					rc = unstreamU32(s, null, pEncoding);
				} else {
					throw new IllegalStateException("Unknown data type " + _type);
				}
			}

			if (topp != null)
				topp.insertItem(rc);

			result = topp;
		}

		return (result != null ? result : rc);
	}
	
	
    /***
     * Liest eine Liste, nutzt rekursive Aufrufe bei Inhalt der Liste. 
     * === Interner Parameter ===
     * @param s
     * @param topp: Oberobjekt, muss nicht angegeben werden, wird von intern nach
     *      rekursiven Aufrufen genutzt 
     * @param aLength mit gelesene Länge des Lists
     * @param aLongLength   Gibt an, ob kleine oder große Längenbytes gelesen wurden 
     * @return IFvData ist der Zeiger auf das neu aufgebaute Objekt
     * @throws IOException 
     * @see #streamItem(IFvData, DataOutputStream, boolean, String)
     */
    private static FvDataList unstreamList(DataInputStream s, FvDataList topp, long aLength,
    		boolean aLongLength, String pEncoding) throws IOException {

        FvDataList rc;
        
        // Featurennamen-Byte lesen + Feature-Namen (brauch man im List eigentlich nicht)
        int ln = s.readUnsignedByte();
        
        byte[] fn = new byte[ln];
        s.readFully(fn);
        aLength -= ln + 1;
        
        // Erzeugen das Objekt
        String featureName = new String(fn, pEncoding);
        
        if (topp == null) {
            rc = new FvDataList( featureName );
        } else {
            rc = new FvDataList( featureName );
            topp.insertItem( rc );
        }
        
        // größenunabhängig lesen
        while (aLength > 0) {
            long lenLine;
            int zaehlerLaengeLaengenByte = 0;
            if( aLongLength ) {
            	lenLine = TypeConversion.readUnsignedIntLittleEndian(s);
            	zaehlerLaengeLaengenByte += 4;
            } else {
            	lenLine = TypeConversion.readUnsignedShortLittleEndian(s);
            	zaehlerLaengeLaengenByte += 2;
            }
            
            int type = s.read();
            
            if (type == ET_FV_DATA_LIST) {	
                // liest Liste, rekursiv. Übergibt Gesamtlänge, abzüglich aller
                // Byte für die Längenbestimmung (und vom Datentyp-Byte)
                unstreamList( s, rc, lenLine - zaehlerLaengeLaengenByte - 1, aLongLength, pEncoding );
                
            } else if (type == ET_FV_DATA_FEATUREVALUEPAIR) {
                unstreamPair( s, rc, pEncoding );
                
            } else if (type == ET_FV_DATA_FEATUREVALUEPAIR_U32) {
                unstreamU32( s, rc, pEncoding );
            } else {
            	throw new IllegalStateException("Unknown data type " + type);
            }

            aLength -= lenLine;
        }
        
        return rc;
    }

    
    
    /***
     * Liest ein FvData String
     * === Interner Parameter ===
     * @param s
     * @param topp   Oberobjekt, muss nicht angegeben werden, wird von intern nach
     *      rekursiven Aufrufen genutzt 
     * @return IFvData ist der Zeiger auf das neu aufgebaute Objekt
     * @throws IOException 
     * @see #streamItem(IFvData, DataOutputStream, boolean, String)
     */
    private static IFvData unstreamPair(DataInputStream s, FvDataList topp, String pEncoding) throws IOException {
        FvDataString rc;
        
        // Featurennamen-Länge
        final int nameLength = s.readUnsignedByte();
        
        // Featurennamen
        byte[] fn = new byte[nameLength];
        s.readFully(fn);
        String featureName = new String(fn, pEncoding);
        
        // Länge des StringValues
        int vallen = s.readUnsignedByte();
        //Längendarstellung 7Bit oder 15Bit
        if( vallen >= 128 ) {
        	vallen = ((vallen & 0x7F) << 8) | s.readUnsignedByte();
            
            // evtl. 31Bit
            if( vallen > 16383 ) {
                vallen = ((vallen & 0x3FFF) << 16)
                		 | (s.readUnsignedByte() << 8)
                		 | s.readUnsignedByte();
            }
        }

        // Erzeugen StringValue und das FvDataString-Objekt
        byte[] stringBytes = readBytes(s, vallen);
        String value = new String(stringBytes, pEncoding);
        
        rc = new FvDataString(featureName, value);
        
        if (topp != null) {
            topp.insertItem( rc );
        }
        
        return rc;
    }
    
    
    
    /***
     * Liest ein FvData U32 (also unsigned long)
     * === Interner Parameter ===
     * @param s
     * @param topp   Oberobjekt, muss nicht angegeben werden, wird von intern nach
     *      rekursiven Aufrufen genutzt 
     * @return IFvData ist der Zeiger auf das neu aufgebaute Objekt
     * @throws IOException 
     * @see #streamItem(IFvData, DataOutputStream, boolean, String)
     */
    private static IFvData unstreamU32(DataInputStream s, FvDataList topp, String pEncoding) throws IOException {
        FvDataLong rc;
        
        // Featurennamen-Länge
        int nameLength = s.readUnsignedByte();
        
        // Featurennamen
        byte[] fn = new byte[nameLength];
        s.readFully(fn);
        String featureName = new String(fn, pEncoding);

        // Wert, _4Byte_, unsigned long
        long wert = TypeConversion.readUnsignedIntLittleEndian(s);
        
        // Erzeugen FvData U32 value
        rc = new FvDataLong(featureName, wert);
        
        if (topp != null) {
            topp.insertItem( rc );
        }
        
        return rc;
    }

    /**
     * Liest aLength Bytes aus dem Stream; der Puffer wächst mit den tatsächlich gelesenen Daten.
     */
    private static byte[] readBytes(DataInputStream s, int aLength) throws IOException {
        final int chunk = 8192;
        if (aLength <= chunk) {
            byte[] b = new byte[aLength];
            s.readFully(b);
            return b;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = aLength;
        while (remaining > 0) {
            int n = s.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
}
