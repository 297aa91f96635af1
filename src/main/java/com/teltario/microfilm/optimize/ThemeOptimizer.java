/*
 * Picks sets of ready themes whose combined photo slots come close to a requested photo count,
 * then turns one set into a list of players. The constructor clears state, stores the provider and
 * the limit, then runs buildTable. buildTable loads ready type-0 themes, sorts them by photo count
 * (largest first) and, when the limit is positive, fills groups through buildGroups. pickThemes
 * reads groups and returns either the first set in order or a random set in shuffled order.
 * buildTable adds to the existing entries, so call reset before building again.
 */
package com.teltario.microfilm.optimize;

import android.util.Log;

import com.teltario.microfilm.media.ScriptManager;
import com.teltario.microfilm.project.FilmPlayer;

import java.util.ArrayList;

public class ThemeOptimizer {
	private static String TAG = "MixThemeOrder";
	
	/**
	 * One theme's id and its photo count, taken from the player's effect count.
	 */
	private class ThemeEntry{
		long themeId = 0;
		int  photoCount = 0;
		
	}
	//data member
	private ArrayList<ThemeEntry> entries = new ArrayList<ThemeEntry>();
	/**
	 * Candidate sets of theme ids from buildGroups, with duplicates removed; it stays empty until
	 * buildTable runs with a positive limit.
	 */
	private ArrayList<ArrayList<Long>> groups = new ArrayList<ArrayList<Long>>();
	/**
	 * Sum of the photo counts of all loaded entries.
	 */
	private int totalCount = 0;
	/**
	 * Target photo count; reset sets it to -1, and buildTable builds groups only when it is above
	 * zero.
	 */
	private int sizeLimit = -1;
	private ScriptManager provider;

	public ThemeOptimizer(ScriptManager provider, int SizeLimit) {
		reset();
		setProvider(provider);
		setSizeLimit(SizeLimit);
		buildTable();
	}
	
	// Builds, for each theme and each photo count, the theme combination that best fills that count
	private ArrayList<ArrayList<Long>> buildGroups(int inSize) { 
	    Log.i(TAG,"Optimizae Algorithm by photo size:"+inSize);
		// Columns cover counts 1 to inSize+10, so sets that go past the target by up to ten photos
		// can still be found.
		int arraySize = inSize + 10;
		Integer value = 0;
	    ArrayList<ArrayList<ArrayList<ThemeEntry>>> group = new ArrayList<ArrayList<ArrayList<ThemeEntry>>>();
	    // Values[i][j-1] holds the smallest photo total that reaches at least j, using entries
	    // 0..i at most once each; 9999 marks a count that cannot be reached, and group holds the
	    // matching entries.
	    ArrayList<ArrayList<Integer>> Values = new ArrayList<ArrayList<Integer>>();
	    
	    for(int i=0 ; i <  entries.size(); i++){
	    	ArrayList<ArrayList<ThemeEntry>> g = new ArrayList<ArrayList<ThemeEntry>>();
	    	ArrayList<Integer> d = new ArrayList<Integer>();
	    	int j=0;
	    	// j is incremented in the condition, so the body sees j from 1 to arraySize and writes
	    	// column j-1.
	    	while(j++ < arraySize){
	    		ArrayList<ThemeEntry> temp = new ArrayList<ThemeEntry>();
	    		// A count no larger than this entry's own is covered by the entry alone; with
	    		// entries sorted largest first, this is never larger than the earlier rows' values
	    		// for that count.
	    		if(j  <=  entries.get(i).photoCount){
	    			temp.clear();
	    			temp.add(entries.get(i));
	    			value = entries.get(i).photoCount ;
	    		}else {
	    			if(i-1 >= 0){  
		    			// With counts [5,3] and j=6, tmp = 3 + Values[0][2] = 8 and tmpA =
		    			// Values[0][5] = 9999, so the set {5,3} with total 8 is taken; at j=4, tmp
		    			// is 8 but tmpA is 5, so the 5-photo entry alone wins.
		    			int  tmp = entries.get(i).photoCount + Values.get(i-1).get(j - entries.get(i).photoCount - 1 );
		    			Integer tmpA = Values.get(i-1).get(j-1);
		    			temp.clear();
		    			if((tmp <=  tmpA) && (tmp < 9999)){
		    				
		    				temp.addAll(group.get(i-1).get(j - entries.get(i).photoCount - 1)) ;
		    				temp.add(entries.get(i));
		    				value = tmp;
		    				
		    			}else if((tmp > tmpA) && (tmpA < 9999)){
		     					temp.addAll(group.get(i-1).get(j - 1)); 
			    				value = tmpA;
		    			}else{
		    				 
		    				// Neither option reaches j, so the column stays empty and is marked
		    				// unreachable.
		    				value = 9999;
		    			}
	    			}else {
	    				
	    				// The first row alone cannot reach counts above its own photo count.
	    				value = 9999;
	    			}
	    			
	    		}
	    		   		
	            g.add(temp);
	            d.add(value);
	    	}
	    	group.add(g);
	    	Values.add(d);
	    }
	    ArrayList<ArrayList<Long>> candidates = new ArrayList<ArrayList<Long>>();
	    ArrayList<ArrayList<Long>> res_candidates = new ArrayList<ArrayList<Long>>();
	    if((entries.size() == 0) || (totalCount == 0) ){
	    	Log.e(TAG,"no themes to optimize");
	    }else if(totalCount < arraySize){
	    	Log.i(TAG,"Need to Select repeat theme");
	    	int outsizePhotos = arraySize - totalCount;
	    	if(Values.get(entries.size()-1).get(totalCount-1)  > 0){
		    	for(int i = 0 ; i < entries.size() ; i++){
		    		ArrayList<Long> tmp = new ArrayList<Long>();
		    		for(int j =0 ; j < group.get(entries.size()-1).get(totalCount-1).size() ; j++){
		    			tmp.add(group.get(entries.size()-1).get(totalCount-1).get(j).themeId);
		    		}
		    		
		    		if(Values.get(i).get(outsizePhotos-1) > 0 ){
		    			// The extra set is kept only if it goes past the remainder by fewer than
		    			// ten photos.
		    			if((Values.get(i).get(outsizePhotos-1)) < (outsizePhotos + 10)){
		    				
		    				for(int j =0 ; j < group.get(i).get(outsizePhotos-1).size(); j++){
		   		    			tmp.add(group.get(i).get(outsizePhotos-1).get(j).themeId);
		   		    		}
		    				candidates.add(tmp);
		    				
		    			}
		    		}   		
		    	}
	    	}    	
	    }else{  
	    	int arrayIndex =  inSize - 1 ;
	    	// This is the best total for inSize using all themes; any row's set for any count from
	    	// inSize to arraySize is kept if its total stays below this value plus ten.
	    	Integer value1A = Values.get(entries.size()-1).get(arrayIndex);
	    	for(int i = 0 ; i < entries.size() ; i++){
	    		int index =  arrayIndex; 
    			while((index < arraySize)){
    				
    				if((Values.get(i).get(index) > 0)){
    					if((Values.get(i).get(index)) < (value1A + 10)){
    						
    						ArrayList<Long> temp = new ArrayList<Long>();
    						for(int j =0 ; j < group.get(i).get(index).size(); j++){
        		    			temp.add(group.get(i).get(index).get(j).themeId);
        		    		}
    						candidates.add(temp);
    					}
    				}
    				index++ ;
    			} 		   	
	    	}
	    	
	    }
	    
	    
	    // Drop duplicate candidates, keeping the first occurrence
	    for(int i = 0 ; i < candidates.size();i++){
	    	// Empty lists are duplicates cleared earlier, so they are skipped instead of being
	    	// returned.
	    	if(candidates.get(i).size() == 0){
	    		continue;
	    	}else{
	    		for(int j = i+1 ; j < candidates.size(); j++){
	    			
		    		// Two sets match only if they have the same length and the same ids in the
		    		// same order; for example, of two copies of [4,7] the later one is cleared,
		    		// while [4,7] and [7,4] are both kept.
		    		if(candidates.get(i).size() == candidates.get(j).size() ){
		    			for(int k = 0; k < candidates.get(i).size() ; k++){
		    				if(candidates.get(i).get(k).longValue() == candidates.get(j).get(k).longValue()){
		    					if(k+1 == candidates.get(i).size()){
		    						candidates.get(j).clear();
		    					}
		    				}else{
		    					break;
		    				}
		    					
		    			}
		    			
		    			
		    		}
	    		}
	    		res_candidates.add(candidates.get(i));
	    	}
	    	
	    	
	    }
	    

		Values.clear();
		group.clear();	
		return res_candidates;
	}

	/**
	 * Each id of the chosen set is looked up with type 0; if no groups were built, the result is
	 * empty.
	 */
	public ArrayList<FilmPlayer> pickThemes(boolean enableRandomOrder) {
		ArrayList<FilmPlayer> filmPlayers = new ArrayList<FilmPlayer>();

		if ((groups != null) && (groups.size() != 0)) {
			if (enableRandomOrder) {
				int randGroup = (int) (Math.random() * groups.size());
				ArrayList<Boolean> used = new ArrayList<Boolean>();
				for (int i = 0; i < groups.get(randGroup).size(); i++) {
					used.add(false);
				}
				for (int i = 0; i < groups.get(randGroup).size(); i++) {

					// A random start, then stepping forward to the next unused slot, uses each id
					// of the set exactly once in a random order.
					int index = (int) (Math.random() * groups.get(randGroup).size());
					while (used.get(index).booleanValue()) {
						index = (index + 1) % (groups.get(randGroup).size());
					}
					FilmPlayer film = provider.findItemByIdAndType(groups.get(randGroup).get(index), 0);
					filmPlayers.add(film);
					used.set(index, true);
				}
			} else {
				for (int i = 0; i < groups.get(0).size(); i++) {
					FilmPlayer film = provider.findItemByIdAndType(groups.get(0).get(i), 0);
					filmPlayers.add(film);
				}
			}
		}

		return filmPlayers;
	}

	/**
	 * The provider is kept, but the limit goes back to -1, so call setSizeLimit again before
	 * buildTable can build groups.
	 */
	public void reset() {
		entries.clear();
		for (int i = 0; i < groups.size(); i++) {

			groups.get(i).clear();
		}
		groups.clear();
		sizeLimit = -1;
		totalCount = 0;
	}

	public void setSizeLimit(int inSize) {
		sizeLimit = inSize;
	}

	public void setProvider(ScriptManager provider) {
		this.provider = provider;
	}
	
	public void buildTable() {
		Log.i(TAG,"initial Optimization Table(number of themes="+provider.getCount()+")");
		totalCount = 0;
		for(int index = 0;index < provider.getCount(); index ++){
			FilmPlayer film=provider.getItemByIndexAndType(index, 0);
			if((film!=null)&&(film.isReady())){
				ThemeEntry entry=new ThemeEntry();
				entry.themeId = film.getId();
				entry.photoCount = film.getEffectCount();
				entries.add(entry);
				totalCount += entry.photoCount;
			}
		}		
		
		
		/* Bubble sort for themes (by total photos)*/
		
		for(int pass = 0; pass < (entries.size()-1); pass++){
			boolean swap = false;
			for(int n1 = 0; n1 < (entries.size()-pass-1); n1++){
				int n2 = n1 + 1;
				if(entries.get(n2).photoCount > entries.get(n1).photoCount){
					ThemeEntry temp = new ThemeEntry();
					
					temp.themeId = entries.get(n2).themeId;
					temp.photoCount = entries.get(n2).photoCount;
					entries.set(n2,entries.get(n1));
					entries.set(n1, temp);
					swap = true;
				}
			}
			if(!swap){
				break;
			}
		}
		
		
		// Without a positive limit or at least one photo, groups is not rebuilt.
		if((sizeLimit>0) && (entries.size() > 0) && (totalCount > 0)) {
			groups = buildGroups(sizeLimit);
		}	
	}



	
}
