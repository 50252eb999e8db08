package com.torlerel.rt.core.fvdata;

import com.torlerel.rt.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Composite FV Data type for FeatureValue pairs
 */
public class FvDataList extends FvDataBase implements Iterable<IFvData> {
	
	final private LinkedList<IFvData> mList = new LinkedList<>();

	/**
     * Constructor.
     * 
     * @param pFeature Merkmalsname
     */
    public FvDataList(String pFeature) {
        super(pFeature);
    }
    
   
    /**
     * Hängt ein neues Element hinten an die Liste an.
     * 
     * @param pFvData Das neue Element
     * @return Die eigene Liste (this)
     */
    public FvDataList insertItem(final IFvData pFvData) {
        // Überprüfung, ob pFvData != null
    	if (pFvData != null)
    		mList.add(pFvData);
        return this;
    }
    
    
    /**
     * Hängt ein neues Element vorne an die Liste an.
     * 
     * @param pFvData Das neue Element
     * @return Die eigene Liste (this)
     */
    public FvDataList insertItemOnTop(final IFvData pFvData) {
        // Überprüfung, ob pFvData != null
		if (pFvData != null)
			mList.addFirst(pFvData);
        return this;
    }
    
    
    /**
     * Hängt ein neues Element hinten an die Liste an.
     * 
     * @param pFvData Das neue Element
     * @return Ein Zeiger auf das hinten angehangene Element
     */
    public IFvData insertAndReturnItem(final IFvData pFvData) {
        // Überprüfung, ob pFvData != null
		if (pFvData != null)
			mList.add(pFvData);
        return pFvData;
    }
    
    
    /**
     * Hängt eine 'Liste von Elementen' hinten an die Liste an.
     * 
     * @param pList Die Liste mit Element
     * @return Die eigene Liste mit den hinzugekommenen Elementen (this)
     */
    public FvDataList insertAll(final FvDataList pList) {
        // Überprüfung, ob pList != null
		if (pList != null)
			mList.addAll(pList.mList);
        return this;
    }
    
    
    /**
     * Überschreibt einen einzelnen Eintrag mit neuem Data in der Liste, dabei ist
     * immer das Feature-Merkmal ausschlaggebend, daher sollten die Objekte gleichnamig
     * sein! Über einen Iterator wird in der Liste gesucht und so lange verglichen, bis 
     * dies passendes Objekt gefunden wurde, dann wird das neue Element geschrieben.
     * 
     * @param pFeaturePath Featurename des zu ersetzenden Elements
     * @param pValue Das neue Element
     * @return Boolean wahr, wenn Feature gefunden und ersetzt wurde
     */
    public boolean replaceItem(final String pFeaturePath, IFvData pValue) {
        // Überprüfung, ob vorhanden
        if (pFeaturePath != null && pValue != null) {
        	ListIterator<IFvData> i = mList.listIterator();
        	
            while (i.hasNext()) {
                IFvData old = i.next();
                
                if (old.getFeature().equals(pFeaturePath)) {
                    i.set(pValue);
                    return true;
                }
            }
        }
    	
        return false;
    }
    
    
    /**
     * Überschreibt einen einzelnen Eintrag mit neuem Data in der Liste, dabei 
     * ist immer das Feature-Merkmal ausschlaggebend, daher sollten die Objekte 
     * gleichnamig sein!
     *      Über einen Iterator wird in der Liste gesucht und so lange verglichen, 
     * bis dies passendes Objekt gefunden wurde, dann wird das neue Element geschrieben.
     *      Wird nichts gefunden, wird das Element neu eingefügt (wie insertItem())
     * 
     * @param pValue Das neue Element
     * @return Die eigene Liste (this)
     */
    public FvDataList replaceOrInsertItem(IFvData pValue) {
        // Überprüfung, ob vorhanden
        if (pValue != null) {
        	if (!replaceItem(pValue.getFeature(), pValue))
        		insertItem(pValue);
        }
    	
        return this;
    }
    
    
	/**
	 * Entfernt p von der Liste, falls p nicht enthalten, nichts.
	 * 
	 * @param p Das zu entfernende Element von der Liste
	 */
	public void removeItem(final IFvData p) {
		Iterator<IFvData> l = mList.iterator();
		
		while (l.hasNext()) {
			IFvData ass = l.next();
			
			if (ass == p) {
                try { 
                    l.remove();
                } catch (Exception ee) {
                	System.out.println(ee);
                }
				break;
			} 
		}
	}

    
	/**
	 * Sucht in der aktuellen FvData-Liste ein Merkmal und liefert das FvData-Objekt
	 * zurück (dabei ist das Merkmal auf gleiche Wert überprüfbar, das Data-Value 
	 * muss nicht übereinstimmen). Es wird nur im aktuellen Listenein Feature gesucht werden.
	 * 
	 * @param pFeature Der Feature-String, dessen zugehöriges FvData geholt werden soll
	 * @return Die Referenz auf das gewünschte FvData
	 */
	public IFvData getItem(final String pFeature) {
		return this.getItem(pFeature, IFvData.class);
	}


	/**
	 * Sucht in der aktuellen FvData-Liste ein Merkmal und liefert das FvData-Objekt
	 * zurück (dabei ist das Merkmal auf gleiche Wert überprüfbar, das Data-Value 
	 * muss nicht übereinstimmen). Es wird nur im aktuellen Listenein Feature gesucht werden.
	 * 
	 * @param pFeature Der Feature-String, dessen zugehöriges FvData geholt werden soll
	 * @return Die Referenz auf das gewünschte FvData
	 */
	public IFvData getItemOrThrow(final String pFeature) throws FvDataException {
		IFvData data = this.getItem(pFeature, IFvData.class);
		if (data == null)
			throw new FvDataException(pFeature + " not found in " + mFeature);

		return data;
	}


	/**
	 * Sucht in der aktuellen FvData-Liste ein Merkmal und liefert das FvData-Objekt
	 * zurück (dabei ist das Merkmal auf gleiche Wert überprüfbar, das Data-Value 
	 * muss nicht übereinstimmen). Es wird nur im aktuellen Listenein Feature gesucht werden.
	 * 
	 * @param pFeature Der Feature-String, dessen zugehöriges FvData geholt werden soll
	 * @param pDataType Typ des IFvData Value-Container
	 * @return Die Referenz auf das gewünschte FvData
	 */
	public <T extends IFvData> T getItem(final String pFeature, Class<T> pDataType) {
		for (IFvData assPoss : mList) {
			if (assPoss.getFeature().equals(pFeature) && pDataType.isInstance(assPoss))
				return pDataType.cast(assPoss);
		}
		return null;
	}


	/**
	 * Sucht in der aktuellen FvData-Liste ein Merkmal und liefert das FvData-Objekt
	 * zurück (dabei ist das Merkmal auf gleiche Wert überprüfbar, das Data-Value 
	 * muss nicht übereinstimmen). Es wird nur im aktuellen Listenein Feature gesucht werden.
	 * 
	 * @param pFeature Der Feature-String, dessen zugehöriges FvData geholt werden soll
	 * @param pDataType Typ des IFvData Value-Container
	 * @return Die Referenz auf das gewünschte FvData
	 */
	public <T extends IFvData> T getItemOrThrow(final String pFeature, Class<T> pDataType) throws FvDataException {
		T data = this.getItem(pFeature, pDataType);
		if (data == null)
			throw new FvDataException(pFeature + " not found in " + mFeature);

		return data;
	}


    /**
     * Liefert das Element an der Stelle <code>pIndex</code>.
     * 
     * @param pIndex Index des Elements
     * @return Das entsprechende FvData aus der Liste oder null
     */
	public IFvData getItemAt(int pIndex) {
        try {
            return mList.get(pIndex);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
	}


	/**
	 * Sucht in der aktuellen Liste rekursiv den speziellen Feature im Feature.
	 * 
	 * @param pFeaturePath Namensumordnung für das Feature (immer mit '/'), beginnt dabei von links zu rechts (root muss nicht angegeben werden)
	 * @return Gefundenes Element
	 */
	public IFvData findItem(String pFeaturePath) {
		return findItem(pFeaturePath, IFvData.class);
	}


	/**
	 * Sucht in der aktuellen Liste rekursiv den speziellen Feature im Feature.
	 * 
	 * @param pFeaturePath Namensumordnung für das Feature (immer mit '/'), beginnt dabei von links zu rechts (root muss nicht angegeben werden)
	 * @return Gefundenes Element
	 */
	public IFvData findItemOrThrow(String pFeaturePath) throws FvDataException {
		IFvData data = this.findItem(pFeaturePath, IFvData.class);
		if (data == null)
			throw new FvDataException(pFeaturePath + " not found in " + mFeature);

		return data;
	}


	/**
	 * Sucht in der aktuellen Liste rekursiv den speziellen Feature im Feature.
	 * 
	 * @param pFeaturePath Namensumordnung für das Feature (immer mit '/'), beginnt dabei von links zu rechts (root muss nicht angegeben werden)
	 * @param pDataType Typ des IFvData Value-Container
	 * @return Gefundenes Element
	 */
	public <T extends IFvData> T findItem(String pFeaturePath, Class<T> pDataType) {
		return findItemImpl(this, StringUtils.splitAtChar(pFeaturePath, '/', 0), pDataType);
	}


	/**
	 * Sucht in der aktuellen Liste rekursiv den speziellen Feature im Feature.
	 * 
	 * @param pFeaturePath Namensumordnung für das Feature (immer mit '/'), beginnt dabei von links zu rechts (root muss nicht angegeben werden)
	 * @param pDataType Typ des IFvData Value-Container
	 * @return Gefundenes Element
	 */
	public <T extends IFvData> T findItemOrThrow(String pFeaturePath, Class<T> pDataType) throws FvDataException {
		T data = this.findItem(pFeaturePath, pDataType);
		if (data == null)
			throw new FvDataException(pFeaturePath + " not found in " + mFeature);

		return data;
	}


	private <T extends IFvData> T findItemImpl(FvDataList aList, List<String> features, Class<T> pDataType) {
		if( features.get(0).length() == 0 ) {
            //Bei / am Anfang ist erstes Element leer =>  beim ersten, wenn /, einfach löschen, dann bleibt /
            if( features.size() > 1 )
            	return findItemImpl(aList, features.subList(1, features.size()), pDataType);
            
            return null;
		}
      
		for (IFvData i : aList) {
			if (features.size() == 1) {
				if (i.getFeature().equals(features.get(0)) && pDataType.isInstance(i))
					return pDataType.cast(i);

			} else if ((i instanceof FvDataList) && i.getFeature().equals(features.get(0))) {
				// rekursiv, aber Keywordliste killen, sie interessiert uns nicht
				T gf = findItemImpl((FvDataList) i, features.subList(1, features.size()), pDataType);
				if (gf != null)
					return gf;
			}
		} // for

		return null;
	}

	
	/**
	 * Sucht in der aktuellen FvData-Liste rekursiv ein Merkmal und liefert dessen Value
	 * als String zurück.
	 * 
	 * @param pFeaturePath Namensumordnung für das Feature (immer mit '/'), beginnt dabei von links zu rechts (root muss nicht angegeben werden)
	 * @param pDefaultValue Rückgabewert, wenn gesuchtes Feature nicht gefunden wird
	 * @return Gesuchtes Feature-Value
	 */
    public String findValueAsString(String pFeaturePath, String pDefaultValue) {
        String rc = pDefaultValue;
        IFvData wo =  this.findItem(pFeaturePath);
     
        try {
            rc = wo.getValue();
        } catch( Exception e) {
        }
       
        return rc;
    }

    
	/**
	 * Sucht in der aktuellen FvData-Liste ein Merkmal und liefert dessen Value
	 * als String zurück. Es wird nur in der aktuellen Liste gesucht.
	 * 
	 * @param pFeature Der Feature-String, dessen zugehöriges FvData geholt werden soll
	 * @param pDefaultValue Rückgabewert, wenn gesuchtes Feature nicht gefunden wird
	 * @return Gesuchtes Feature-Value
	 */
    public String getValueAsString(String pFeature, String pDefaultValue) {
        String rc = pDefaultValue;
        IFvData wo =  this.getItem(pFeature);
     
        try {
            rc = wo.getValue();
        } catch( Exception e) {
        }
       
        return rc;
    }

	
	/**
	 * List-Filter.
	 * 
	 * @param pDataBaseClass Typ des IFvData Container-Container
	 * @param pPredicate Filter, der abgearbeitet wird
	 * @return Gefilterte Liste
	 */
	public <T extends IFvData> List<T> filter(Class<T> pDataBaseClass, Predicate pPredicate) {
		ArrayList<T> r = new ArrayList<>();
		for (IFvData i : mList) {
			if (pPredicate.accept(i)) {
				r.add(pDataBaseClass.cast(i));
			}
		}
		
		return r;
	}
	
	
	/**
	 * Feature-Filter.
	 * 
	 * @param pFeature Suchbedingung
	 * @return Liste mit gefilterten Features
	 */
	public List<IFvData> filterFeature(String pFeature) {
		return filter(IFvData.class, new FeaturePredicate(pFeature, null));
	}

	
	/**
	 * Feature/Type-Filter.
	 * 
	 * @param pFeature Suchbedingung
	 * @return Liste mit gefilterten Features
	 */
	public <T extends IFvData> List<T> filterFeatureAndType(String pFeature, Class<T> pDataType) {
		return filter(pDataType, new FeaturePredicate(pFeature, pDataType));
	}

    
	public interface Predicate {
		public boolean accept(IFvData pAElement);
	}
	
	
	private static class FeaturePredicate implements Predicate {

		private final Class<? extends IFvData> type;
		private final String feature;
		
		public FeaturePredicate(String pFeature, Class<? extends IFvData> pDataType) {
			type = pDataType;
			feature = pFeature;
		}
		
		@Override
		public boolean accept(IFvData pAElement) {
			if (pAElement != null 
					&& (type == null || type.isInstance(pAElement))
					&& pAElement.getFeature().equals(feature))
			return true;
			
			return false;
		}
	}
	
	public static class Builder {
		private FvDataList mList;
		
		public Builder(String pFeature) {
			mList = new FvDataList(pFeature);
		}
		
		public Builder insertItem(IFvData pItem) {
			mList.insertItem(pItem);
			return this;
		}
		
		public Builder insertString(String pFeature, String pValue) {
			mList.insertItem(new FvDataString(pFeature, pValue));
			return this;
		}
		
		public Builder insertLong(String pFeature, long pValue) {
			mList.insertItem(new FvDataLong(pFeature, pValue));
			return this;
		}
		
		public Builder insertFloat(String pFeature, float pValue) {
			mList.insertItem(new FvDataFloat(pFeature, pValue));
			return this;
		}

		public Builder insertArray(String pFeature, byte[] pValue) {
			mList.insertItem(new FvDataArray(pFeature, pValue));
			return this;
		}

		public Builder insertList(FvDataList pList) {
			mList.insertItem(pList);
			return this;
		}
		
		public Builder insertList(Builder pItem) {
			mList.insertItem(pItem.toFvList());
			return this;
		}
		
		public FvDataList toFvList() {
			return mList;
		}
		
		public void newList(String pFeature) {
			mList = new FvDataList(pFeature);
		}
	}
    

	/**
	 * Toolfunktion, nicht public.
	 * 
	 * @param s Referenz auf einen StringBuffer, kann mehrmals angehangen werden
	 */
    @Override
    void toStringIntern(final StringBuffer s) {
        if (s.length() < MAX_TO_STRING_BUFFER_SIZE - 50) {
            s.append("L");
            
            if (mAttributes != null) {
            	// perhaps attributes shall be recursively also printed
            	s.append(mAttributes.toString());
            }
            
            s.append(":" + mFeature + ":[");
            
            for (ListIterator<IFvData> i = mList.listIterator(); i.hasNext(); ) {
            	((FvDataBase)i.next()).toStringIntern(s);
                if (i.hasNext()) 
    				if (s.length() < MAX_TO_STRING_BUFFER_SIZE - 50)
    					s.append(";");
			}

			if (s.length() < MAX_TO_STRING_BUFFER_SIZE - 50)
				s.append("]");
			
		} else if (s.length() < MAX_TO_STRING_BUFFER_SIZE)
			s.append('.');
	}
    
    
	/**
	 * Implements IFvData.toString()
	 * 
	 * @return String represenation of object
	 * @see IFvData#toString()
	 */
	@Override
	public String toString() {
	    StringBuffer s = new StringBuffer(TO_STRING_BUFFER_INIT_CAP);
	    
	    toStringIntern(s);
	    
	    return s.toString();
	}
    

    // Implements IFvData---------------------------------------------------------------------------
	/**
	 * Implements IFvData.clone()
	 * 
	 * @return A cloned copy of this object
	 * @see IFvData#clone()
	 */
	@Override
	public Object clone() {
		FvDataList copy = new FvDataList(mFeature);
		if (mAttributes != null)
			copy.setAttributes(mAttributes);
        
		for (IFvData i : mList)
			copy.insertItem((IFvData)i.clone());
		
		return copy;
	}

	
	public ListIterator<IFvData> listIterator() {
		return mList.listIterator();
	}

	
	/**
	 * Implementiert Iterable<IFvData>.
	 */
	@Override
	public Iterator<IFvData> iterator() {
		return mList.iterator();
	}
	

	/**
	 * Bestimmt equality bezüglich {@link Object#equals(Object)}.
	 * Nimmt Base vor und vergleicht dann die Liste.
	 * 
	 * @return <code>true</code>, falls obj gleich FvDataList
	 * @see IFvData#equals(Object obj)
	 */
	@Override
	public boolean equals(Object pOther) {
		boolean rc = super.equals(pOther);
		
		if (rc) {
			if (!(pOther instanceof FvDataList))
				return false;
			
			FvDataList  other = (FvDataList)pOther;

			Iterator<IFvData> i1 = mList.listIterator();
			Iterator<IFvData> i2 = other.mList.listIterator();
            
			while (rc && (i1.hasNext() || i2.hasNext())) {
				if (i1.hasNext() == i2.hasNext() && i1.next().equals(i2.next())) {
					rc = true;
				} else {
					rc = false;
				}
			}
		} 
		
		return rc;
	}
	
	
	/**
	 * Liefert Anzahl der Elemente in FvDataList 
	 * @return Anzahl Elemente in der Liste
	 */
	public int getNumItems() {
		return mList.size();
	}
    
    
	/**
	 * Komplett-Entleerung der Liste.
	 */
	public void clearAll() {
		mList.clear();
	}
}
