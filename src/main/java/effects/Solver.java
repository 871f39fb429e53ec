/*
 * Finds, on a background thread, the highest-scoring set of up to 8 distinct candidates whose
 * summed cost stays within a limit. start resets the results and launches run, which builds
 * candidate arrays from the owner's unit table and searches them depth-first. The working set
 * lives in best[1], and each improvement is copied into best[0]. Callers poll isDone, then read
 * getBest and getError.
 */
package effects;

class Solver implements Runnable {
	 final Board owner;	
	 private int best[][];		// The best combination of candidates 
 	 private int candidateCount;
 	 private int queryKey;				// Stored by start, not used by the search
 	 private int queryCost;				// Max allowed cost for candidates
 	 private int queryMode;				// Candidate scoring mode
 	 private volatile boolean cancelled;			// True when the search is canceled
 	 private volatile boolean done;					// True when this search thread is done
 	 private int error;						// Non-zero when an error occured
 	 private int bestScore;					// Best score found so far
 	 private int[] candidateIds;			// Helper array containing candidate ids
 	 private byte[] candidateSlots;			// Helper array containing slots
 	 private int[] candidateScores;			// Helper array containing candidate scores
 	 private int[] candidateCosts;			// Helper array containing candidate costs

	  Solver(Board a_owner) 
	  {
		  owner = a_owner;
	      done = false;
	      cancelled = false;
	      error = 0;
	      queryKey = 0;
	      queryCost = 0;
	      queryMode = 0;
	      candidateCount = 0;
	      bestScore = 0;
	      candidateIds = null;
	      candidateSlots = null;
  	      // Row 1 holds the set under construction and row 0 the best one found. 0 marks an empty
  	      // position, because candidate ids start at 1.
  	      best = new int[2][8];
	      candidateScores = null;
	      candidateCosts = null;
	  }

	  /**
	   * Only a strictly higher score replaces the stored one, so among equal scores the first set
	   * found is kept.
	   */
	  private void saveBest(int a_score)
	  {
		  if (bestScore < a_score)
		  {
			bestScore = a_score;
			for (int i = 0; i < 8; i++)
			{
				best[0][i] = best[1][i];
			}
		  }
  	  }

	   /**
	    * Collects ids 1 to 89 for which findSlot gives a slot of 0 or more and whose cost is
	    * within a_maxCost. Each table value is a signed 16-bit little-endian number at offsets[170
	    * + id] + strides[170 + id] * column + slot * 2, and the cost is column 48.
	    */
	   private void buildCandidates(int a_maxCost, int a_mode) 
	   {
		  candidateCount = 0;
		  for (int i = 1; i < (3 * 30); i++) 
		  {
		   	 int v_slot = owner.findSlot(owner.roster, i);
		   	 if (v_slot < 0)
		   	 {
		   		continue;
		   	 }
		     if ((((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 48 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 48 + v_slot * 2]))) > a_maxCost)
		     {
		    	continue;
		     }
		     candidateIds[candidateCount] = i;
		     candidateSlots[candidateCount] = (byte) v_slot;
		  	 candidateCosts[candidateCount] = ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 48 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 48 + v_slot * 2]));
		  	 // Mode 0 sums columns 50 and 52 plus 1000 times columns 6 and 12. Mode 1 uses 50 plus
		  	 // 1000 times 6, and any other mode uses 52 plus 1000 times 12. For example, mode 1
		  	 // with values 7 and 3 gives 3007.
		  	 switch (a_mode)
		  	 {
		  	 case 0:
		 		candidateScores[candidateCount] = ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 50 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 50 + v_slot * 2]));
				candidateScores[candidateCount] += ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 52 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 52 + v_slot * 2]));
	  	 	
		 		candidateScores[candidateCount] += ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 6 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 6 + v_slot * 2])) * 1000;
			 	
		 		candidateScores[candidateCount] += ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 12 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 12 + v_slot * 2])) * 1000;
		  	 	break;
		  	 case 1:
		 		candidateScores[candidateCount] = ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 50 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 50 + v_slot * 2]));
			 	
		 		candidateScores[candidateCount] += ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 6 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 6 + v_slot * 2])) * 1000;
		  	 	break;
		  	 default:
		 		candidateScores[candidateCount] = ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 52 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 52 + v_slot * 2]));
	  	 	
		 		candidateScores[candidateCount] += ((short)((0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 12 + v_slot * 2 + 1]) << 8) | (0xFF & owner.unitTable.data[owner.unitTable.offsets[170 + i] + owner.unitTable.strides[170 + i] * 12 + v_slot * 2])) * 1000;
		  	 	break;
		  	 }
		     candidateCount++;
		   }
	   }

	     /**
	      * Places each candidate from a_start at position a_layer, recursing only while the
	      * running cost fits. Because a_start advances on every iteration, deeper calls see only
	      * later candidates, so each set is tried in one order. Partial sets are scored too, so
	      * fewer than 8 picks can win.
	      */
	     private void search(int a_layer, int a_start, int a_maxCost, int a_cost, int a_score, int a_depth)
	     {
	    	 if (cancelled)
	    	 {
	    		 return;
	    	 }
		     if (a_layer >= 8)
		     {
		    	 saveBest(a_score);
		    	 return;		       
		     }
		     for (int i = a_start; i < candidateCount; i++)
		     {
		       best[1][a_layer] = candidateIds[i];
		       int cost = candidateCosts[i];
		       int score = candidateScores[i]; 
		       // With a limit of 10 and costs 4, 5, 3, the pair 4 then 5 reaches 9. Adding the 3
		       // would make 12, so it is rejected and the pair is scored before 4 then 3 is tried.
		       if (a_cost + cost <= a_maxCost)
		       {
		         a_start++;
		         search(a_layer + 1, a_start, a_maxCost, a_cost + cost, a_score + score, a_depth);
		       }
		       else if (a_cost + cost > a_maxCost)
		       {
		    	   best[1][a_layer] = 0;
		       	   saveBest(a_score);
		    	   a_start++;
		    	   continue;
		       }
		     }
		     // Clearing this position before returning keeps best[1] zero beyond the current
		     // layer, so saveBest copies only the picked ids.
		     best[1][a_layer] = 0;
		     saveBest(a_score);
	     }

		public int getError() {
			return error;
		} 
		public int getBest(int a_index) {
			return best[0][a_index]; 
		}
	    /**
	     * done is cleared before the thread starts, so isDone reports false until this run
	     * finishes.
	     */
	    public void start(int a_key, int a_maxCost, int a_mode) 
	    {
	    	bestScore = 0;
		    error = 0;
		    for (int i = 0; i < 8; best[0][i] = 0,best[1][i++] = 0);
		    queryKey = a_key;
		    queryCost = a_maxCost;
		    queryMode = a_mode;
		    done = false;
		    cancelled = false;
		    new Thread(this).start();
		}
		
	    public boolean isDone() {
	    	return done;
	    }
 		
	    public void run() {
		    try
		    {
		    	// Create candidate array
		        candidateIds = new int[(3 * 30)];
		        candidateSlots = new byte[(3 * 30)];
		        candidateScores = new int[(3 * 30)];
		        candidateCosts = new int[(3 * 30)];
		     	
		        // Build a list of valid candidates
		        buildCandidates(queryCost, queryMode);
		       
		       // Run a search here
		       for (int i = 0; i < candidateCount; i++)
		       { 
		    	   // Are we done yet?
		    	   if (cancelled)
		    	   {
		    		   // Clear old data
		    		   for (int i2 = 0; i2 < 8; best[0][i2] = 0, best[1][i2++] = 0);
			    	   break;
		    	   }
		    	   search(0, i, queryCost, 0, 0, queryMode);
		       }
		    }
			catch (Exception ex) {
				// Cleanup and the done flag still follow after an error.
				error = 1;
			}
		     // Cleanup
		    candidateIds = null;
		    candidateSlots = null;
		    candidateScores = null;
		    candidateCosts = null;
		    // done is written last, so a caller that sees true reads final results.
		    done = true;
		}
	}
