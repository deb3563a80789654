package com.miremex.engine;

import com.miremex.engine.internal.SnapshotInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;

/**
 * Delay element that keeps a history of sampled input values in a circular buffer and returns
 * the value delayed by the current delay time. The delay time may change during the run.
 * <p>
 * Three delay types are supported: exact delay, information delay and material delay.
 * In the material delay mode the buffer cells in use are tracked, and a new input is added
 * to a cell that is still in use instead of overwriting it.
 * <p>
 * The values are stored as scalars or, if dimensions are given, as hyper-arrays.
 */
@MireMexInternalCodegenAPI
public abstract class VariableDelay implements Serializable {
	/**
	 * NaN means no sample is held. Otherwise it is the time of an input captured within
	 * lowerTolerance before nextSampleTime, kept in scalarSample or hyperSample.
	 */
	private double pendingTime = Double.NaN;
	private HyperArray hyperSample;
	private double scalarSample;

	private static final long serialVersionUID = -7758956657883566283L;
	/** Last delay value - used for detecting changes */
	private double currentDelay;
	
	private double[] values;				//values (scalar)
	private HyperArray[] arrays;			//values (array)
	private final Dimension[] dimensions;	//dimensions of the array

	private final double startTime;

	private double nextSampleTime;
	private long stepCount;

	private final double lowerTolerance;
	private final double upperTolerance;
	private final double timeStep;
	private final double resetPeriod;	//upsize allowed at any time, downsize only after this time

	private int writeIndex;		//next write index in history buffer
	private int readIndex;		//current read index in history buffer
	private double blockUntil;	//downsize only after this time

	/** Tracks the bins in use. Used in MATERIAL_DELAY mode only */
	private BitSet filled;

	/** Stores the type of the delay */
	private final Type delayType;

	/**
	 * Used to restore the transient fields after de-serialization 
	 */
	private transient Engine engine;

	/** Specifies the type of delay to be used */
	public enum Type {
		EXACT_DELAY, 
		INFORMATION_DELAY,
		MATERIAL_DELAY;
	}

	/**
	 * Constructs a new VariableDelay of the given Type attached to the given Agent.
	 * <p>
	 * @param type the type of delay
	 * @param agent the agent to which the current object is attached.
	 * @throws IllegalArgumentException if type or agent is null.
	 */
	public VariableDelay(Type type, final Agent agent ) {
		this(type, agent, null );
	}

	/**
	 * Constructs a new VariableDelay of the given Type attached to the given Agent.
	 * <p>
	 * @param type the type of delay
	 * @param agent the agent to which the current object is attached.
	 * @param dimensions dimensions of the stored hyper-arrays, or null for scalar values
	 * @throws IllegalArgumentException if type or agent is null.
	 */
	public VariableDelay(Type type, final Agent agent, Dimension...dimensions) {
		if(type == null){
			throw new IllegalArgumentException(com.miremex.engine.internal.Messages.DELAY_TYPE_IS_NULL);
		}
		if( agent == null ) {
			throw new IllegalArgumentException(com.miremex.engine.internal.Messages.AGENT_IS_NULL);
		}
		delayType = type;
		this.dimensions = dimensions;
		currentDelay = -1;	//an invalid starting value, to ensure initialization
		readIndex = 0;
		writeIndex = 0;
		blockUntil = Double.NEGATIVE_INFINITY;
		// Exactly one of values and arrays is non-null, chosen by dimensions. Both start empty and
		// get their size on the first delay update.
		values = dimensions == null ? new double[0] : null;
		arrays = dimensions == null ? null : new HyperArray[0];
		hyperSample =  dimensions == null ? null : new HyperArray(dimensions);
		// Bit i is set when cell i is written and cleared when cell i is the read cell at a later
		// sample.
		filled = (delayType == Type.MATERIAL_DELAY) ? new BitSet() : null;

		//Initialize the access to the engine
		this.engine = agent.getEngine();

		timeStep = engine.getHTOL();
		
		// Example: with HTOL 0.01, a call up to 0.001 before a grid time is captured, and a
		// capture is used only when the grid time is overshot by more than 0.002.
		lowerTolerance = 0.1 * timeStep;
		upperTolerance = 2 * lowerTolerance;
		startTime = engine.time();
		//minimum time between a downsize operation and the next one
		resetPeriod = (Double.isInfinite(engine.getStopTime()) || !(engine.getStopTime() > engine.getStartTime())) ?
				timeStep * 10000 : (engine.getStopTime() - engine.getStartTime()) / 10;

		nextSampleTime = startTime;
		stepCount = 0;
	}

	/**
	 * Stores a sample of the input taken at the current model time.
	 * <p>
	 * In case of the MATERIAL_DELAY type, the input is added to a buffer entry that is still in use.
	 */
	@MireMexInternalCodegenAPI
	public final void storeSample() {
		recordSample(engine.time());
	}

	/**
	 * Stores a sample of the input taken at the given time.
	 */
	final void recordSample(double newSampleTime) {
		//First update the delay. The following update will: 
		// 1. update current delay and pad previous values if needed
		// 2. resize the array if needed
		updateDelay(newSampleTime);
		
		// A call before the grid time writes nothing. Only a call within lowerTolerance is kept as
		// the pending sample; an earlier one discards any pending sample.
		if(newSampleTime < nextSampleTime) {
			if(newSampleTime >= nextSampleTime - lowerTolerance)
				captureInput(newSampleTime);
			else
				pendingTime = Double.NaN;
			return;
		}
		
		// A call more than upperTolerance late writes the input captured near the grid time
		// instead of the current input. Otherwise the capture is dropped and the input is read
		// now.
		if(newSampleTime > nextSampleTime + upperTolerance  && pendingTime >= nextSampleTime - lowerTolerance) {
			//nothing to do - use pending sample
		} else {
			pendingTime = Double.NaN;
		}
		
		// n is the buffer length. It must be non-zero here, because the indices below are taken
		// modulo n.
		int n = dimensions == null ? values.length : arrays.length;
		
		if(dimensions == null) {
			double newInput = Double.isNaN(pendingTime) ? getInput() : scalarSample;
			// In material mode a cell still flagged as in use, other than the read cell, adds the
			// new input to what it holds instead of being overwritten.
			if( delayType != Type.MATERIAL_DELAY || writeIndex == readIndex || !filled.get(writeIndex))
				values[writeIndex] = newInput;
			else
				values[writeIndex] += newInput;
		} else {
			if( delayType != Type.MATERIAL_DELAY || writeIndex == readIndex || !filled.get(writeIndex) ) {
				if(Double.isNaN(pendingTime)) {
					getInput( arrays[writeIndex] );
				} else {
					arrays[writeIndex].copyFrom(hyperSample);
				}
			} else {
				if(Double.isNaN(pendingTime)) {
					//Do not use the pending sample because we need to add to the existing
					getInput( hyperSample );
				}
				arrays[writeIndex].add( hyperSample );
			}
		}

		// mark the bit
		if( delayType == Type.MATERIAL_DELAY ) {
			// The read cell is cleared before the write cell is set, so when both indices coincide
			// the cell stays flagged.
			filled.clear(readIndex);
			filled.set(writeIndex);
		}

		// Both indices step together, so the distance between them, set by the delay, is kept.
		writeIndex = (writeIndex + 1) % n;
		readIndex = (readIndex + 1) % n;
		advanceStep();
		
		// After the step this same call may fall just before the new grid time, and is then kept
		// as the pending sample for it.
		if (!Double.isNaN(pendingTime)) {
			if(newSampleTime >= nextSampleTime - lowerTolerance)
				captureInput(newSampleTime);
			else
				pendingTime = Double.NaN;
		}
	}
	
	private void captureInput(double sampleTime) {
		if(dimensions == null)
			scalarSample = getInput();
		else
			getInput(hyperSample);
		pendingTime = sampleTime;
	}
	
	private void advanceStep() {
		stepCount++;
		// The grid time is computed anew as startTime + stepCount * timeStep rather than by adding
		// timeStep, so rounding errors do not add up.
		nextSampleTime = startTime + stepCount * timeStep;
	}
	
	/**
	 * Adds zero-order holds (values as before) to make sure that there is no gap in data history 
	 */
	private void fillGap(double time) {
		// Being less than one step past the grid time is normal. More than that means whole
		// samples were skipped.
		if(time - nextSampleTime < timeStep)
			return; //all good
		
		// Held values stand in for the skipped samples, so an earlier capture must not be written
		// after them.
		pendingTime = Double.NaN; //do not capture anything
		
		// Example: timeStep 1, nextSampleTime 5 and time 8 fill the cells for 5, 6 and 7, and
		// leave nextSampleTime at 8 for the caller.
		do {
			// set next sample the same as previous
			int n;
			if(dimensions == null) {
				n = values.length;
				// Adding n keeps the index non-negative when writeIndex is 0.
				values[writeIndex] = values[(writeIndex - 1 + n) % n];//get value before
			} else {
				n = arrays.length;
				arrays[writeIndex].copyFrom(arrays[(writeIndex - 1 + n) % n]);
			}
			if( delayType == Type.MATERIAL_DELAY ) {
				filled.clear(readIndex);
				filled.set(writeIndex);
			}
	
			writeIndex = (writeIndex + 1) % n;
			readIndex = (readIndex + 1) % n;
			advanceStep();
		} while(time - nextSampleTime >= timeStep);
	}

	/**
	 * Reads the current delay time and, if it has changed, adjusts the history buffer:
	 * fills gaps in the history, resizes the buffer and moves the read or write index.
	 * <p>
	 * If the buffer size increased, the new cells are padded: with missing values for the
	 * exact and material delays, with the last stored value for the information delay.
	 * In the material delay mode, cells that are in use are not overwritten.
	 * @param simTime - time of the update
	 */
	private void updateDelay(double simTime) {
		double newDelay = getDelayTime();

		// NaN and infinite delays throw. Negative delays are treated as zero.
		if( Double.isNaN(newDelay) || Double.isInfinite(newDelay) )
			throw new RuntimeException(com.miremex.engine.internal.Messages.INVALID_DELAY_TIME + newDelay);
		if( newDelay < 0 )
			newDelay = 0;
		if( newDelay != currentDelay ){
			
			// Skipped samples are filled before any resize, so the indices describe a history
			// without gaps.
			fillGap(simTime);// fill gaps in data in case some samples were missed

			//number of buffer cells needed for the new and for the previous delay
			int newCapacity = delaySteps(newDelay);
			// A delay of 0 and the initial -1 both count as one cell, the same as delaySteps(0).
			int oldCapacity = (currentDelay > 0) ? delaySteps(currentDelay) : 1;

			// on model start
			if( simTime == startTime ) {
				initBuffers(newCapacity);
				currentDelay = newDelay;
				return;
			}

			int n = dimensions == null ? values.length : arrays.length;

			// On a shrink the exact delay drops the oldest entries by moving the read index
			// forward. The other types move the write index back, so the newest deltaSize cells
			// are written over next.
			if(newCapacity < oldCapacity) {
				int deltaSize = oldCapacity - newCapacity;
				switch( delayType ) {
				case EXACT_DELAY :
					readIndex = (readIndex + deltaSize) % n;
					break;
				case INFORMATION_DELAY :
				case MATERIAL_DELAY :
					writeIndex = (writeIndex - deltaSize + n) % n;
					// Java's % keeps the sign, so this throws only if deltaSize exceeds writeIndex
					// + n.
					if(writeIndex < 0)
						throw new IllegalStateException();
					break;
				}
			}
			
			// The indices are shifted before the resize so that the copy keeps only the shortened
			// range. n is read again because the length may change.
			n = ensureCapacity(newCapacity, simTime);
			
			if( newCapacity > oldCapacity ) {
				//the delay grew, so we need to pad the buffer
				//new elements are added right before the readIndex OR at the write index
				int deltaSize = newCapacity - oldCapacity;
				switch( delayType ) {
				case EXACT_DELAY :
					// Example, deltaSize 2: the value at readIndex r moves to r-2, cells r and r-1
					// get the missing value, and readIndex ends at r-2. The current output is read
					// first, then the padding.
					if( dimensions == null) {
						//move the value at the read index back by deltaSize
						values[(readIndex - deltaSize + n ) % n] = values[readIndex];
						//padding with missing values
						double missingValue = getMissingValue();
						while( deltaSize > 0 ) {
							values[readIndex] = missingValue;
							readIndex = (readIndex - 1 + n ) % n;
							--deltaSize;
						}
					} else {
						HyperArray dummyArray;
						arrays[(readIndex - deltaSize + n) % n].copyFrom(arrays[readIndex]);

						dummyArray = arrays[readIndex]; 
						getMissingValue(dummyArray);
						readIndex = (readIndex - 1 + n ) % n;
						--deltaSize;

						while( deltaSize > 0 ) {
							arrays[readIndex].copyFrom(dummyArray);
							readIndex = (readIndex - 1 + n ) % n;
							--deltaSize;
						}
					}
					break;
				case INFORMATION_DELAY :
				case MATERIAL_DELAY :
					if( dimensions == null ) {
						//New elements added at the write index
						//padding with the last value in case of the information delay
						//and missing values in case of the material delay
						double newValue = (delayType == Type.INFORMATION_DELAY) ? values[(writeIndex - 1 + n) % n] : getMissingValue(); 
						while( deltaSize > 0 ) {
							if( delayType != Type.MATERIAL_DELAY || !filled.get(writeIndex) )
								values[writeIndex] = newValue;
							writeIndex = (writeIndex + 1) % n;
							--deltaSize;
						}
					} else {
						// for material delay, check the filled flags
						if( delayType == Type.MATERIAL_DELAY ) {
							// Leading cells still in use are skipped and counted. The first free
							// cell then becomes the template copied into the rest.
							while( deltaSize > 0 && filled.get(writeIndex) ) {
								writeIndex = (writeIndex+1) % n;
								--deltaSize;
							}
						}

						// copy if we still need to
						if( deltaSize > 0 ) {
							HyperArray dummyArray;
							//New elements added at the write index
							dummyArray = arrays[writeIndex];
							if( delayType == Type.MATERIAL_DELAY ) {
								getMissingValue(dummyArray);
							} else {
								dummyArray.copyFrom(arrays[(writeIndex - 1 + n) % n]);
							}
							writeIndex = (writeIndex + 1) % n;
							--deltaSize;

							while( deltaSize > 0 ) {
								if( delayType != Type.MATERIAL_DELAY || !filled.get(writeIndex) ) {
									arrays[writeIndex].copyFrom(dummyArray);
								}
								writeIndex = (writeIndex + 1) % n;
								--deltaSize;
							}
						}
					}
					break;
				}
			}
			currentDelay = newDelay;
		}
	}

	/**
	 * Computes the number of buffer cells needed to hold the history for the given delay.
	 * It does not actually allocate the memory. 
     * @return the number of cells required to store all values from t-delayAmount to t
     * @param delayAmount - amount of delay, not negative
	 */
	private int delaySteps(double delayAmount) {
		// Example: a delay of 2.5 with timeStep 1 needs ceil(2.5) + 1 = 4 cells. A delay of 0
		// needs 1.
		return (int)Math.ceil(delayAmount / timeStep) + 1;
	}

	/**
	 * Ensures the capacity of the delay buffer.
	 * The resize policy is defined as follows:
	 * <ul>
	 * <li>Grow instantly to the larger of n and len*3/2 + 1 if needed
	 * (an exact delay at the start time grows to n only).
	 * <li>If requested n < one-third of current length, downsize to n*3/2 + 1.
	 * <li>After a downsize, the next downsize is blocked for resetPeriod.
	 * </ul>
	 * The resize functions adjust the read and write indices in the buffer.
	 * <p>
	 * @param n	- number of elements, required to hold the delayed data
	 * @param time - current simulated time
	 * @return new buffer length - useful, if the buffer length is not changed
	 * @see #delaySteps(double)
	 */
	private int ensureCapacity(int n, double time) {
		// Example: a 10-cell buffer that must hold 12 grows to 16. A 30-cell buffer needing 9
		// (below 30/3) shrinks to 14, and the next shrink waits resetPeriod.
		int currentLen;
		int targetLen;
		if( dimensions == null ) {
			currentLen = values.length;
			if( n > currentLen) {
				//copy all old values to the new array
				targetLen = targetSize(currentLen, n, time);
				resizeValues(targetLen);
			} else if( canShrink(currentLen, n, time) ) {
				targetLen = grownSize(n);
				resizeValues(targetLen);
				//increase the blocking time to prevent rapid grow-shrink in very short time
				blockUntil = time + resetPeriod;
			}
			currentLen = values.length;		
		} else {
			currentLen = arrays.length;
			if( n > currentLen ) {
				targetLen = targetSize(currentLen, n, time);
				resizeArrays(targetLen);
			} else if( canShrink(currentLen, n, time) ) {
				//downsize to the most compact len required
				targetLen = grownSize(n);
				resizeArrays(targetLen);
				//increase the blocking time to prevent rapid grow-shrink in very short time
				blockUntil = time + resetPeriod;
			}
			currentLen = arrays.length;
		}
		return currentLen;
	}

	private int grownSize(int n) {
		// Integer division: 9 gives 14, 10 gives 16.
		return n * 3/2 + 1;
	}

	private void initBuffers(int n) {
		int oldLength;
		if( dimensions == null ) {
			// allocate first
			oldLength = values.length;
			if( n > oldLength ) {
				values = new double[n];
				oldLength = n;
			}

			// fill all values, do not copy!
			double initial = getInitialValue();
			Arrays.fill( values, initial );
		} else {
			oldLength = arrays.length;
			if( n > oldLength ) {
				HyperArray[] newArrays = new HyperArray[n];
				System.arraycopy( arrays, 0, newArrays, 0, Math.min(arrays.length, newArrays.length));
				for(int i = Math.min(arrays.length, newArrays.length); i < newArrays.length; i++) {
					newArrays[i] = new HyperArray(dimensions);
				}
				arrays = newArrays;
				oldLength = n;
			}
			
			if(oldLength > 0) {
				HyperArray initial = arrays[0];
				getInitialValue(initial);
				for(int i = 1; i < oldLength; i++) {
					arrays[i].copyFrom(initial);
				}
			}
		}

		// oldLength is at least n and never zero, since delaySteps returns at least 1. writeIndex
		// is n, or 0 when the buffer is exactly n long, so the first n cells form the initial
		// history.
		readIndex = 0;
		writeIndex = n % oldLength;
		// In material mode the initial history counts as in use.
		if (delayType == Type.MATERIAL_DELAY)
			filled.set(0, n);
	}

	private void resizeValues(int target) {
		// The flags are remapped first because resizeFlags reads the read and write indices that
		// the copy below resets.
		if( delayType == Type.MATERIAL_DELAY )
			resizeFlags(target, values.length); 

		double[] newArray = new double[target];
		if ( currentDelay >= 0 ) {
			//currentDelay == -1 means that the delay mechanism is before the first time step,
			//the buffer is empty, just do the resizing
			//otherwise copy the elements from the old to the new array
			if( readIndex < writeIndex ) {
				// Material mode copies everything from readIndex to the old end, since cells in
				// use may lie past writeIndex. The other types copy only the live range.
				int len1 = ( delayType != Type.MATERIAL_DELAY ) ? writeIndex - readIndex : Math.min(values.length - readIndex, target);
				System.arraycopy(values, readIndex, newArray, 0, len1);
				//Adjust the write index and read index
				writeIndex = (writeIndex-readIndex) % target;
				if( delayType == Type.MATERIAL_DELAY ) {
					int len2 = Math.min(readIndex, target - len1);
					if( len2 > 0 )
						System.arraycopy( values, 0, newArray, len1, len2);
				}
			} else {
				// The live range wraps: cells from readIndex to the end come first, then cells 0
				// to writeIndex, so writeIndex becomes len1 + writeIndex.
				int len1 = values.length - readIndex;
				System.arraycopy(values, readIndex, newArray, 0, len1);
				if( delayType != Type.MATERIAL_DELAY ) {
					System.arraycopy( values, 0, newArray, len1, writeIndex);
				} else {
					int len2 = Math.min( readIndex, target - len1 );
					System.arraycopy( values, 0, newArray, len1, len2);
				}
				//Adjust the write index and read index
				writeIndex = (len1+writeIndex) % target;
			}
			//Same for both cases
			readIndex = 0;
		}
		values = newArray;
	}

	private void resizeArrays(int target) {
		if( delayType == Type.MATERIAL_DELAY )
			resizeFlags(target, arrays.length); 

		int count=0;
		HyperArray[] newArray = new HyperArray[target];
		if ( currentDelay >= 0 ) {
			//currentDelay == -1 means that the delay mechanism is before the first time step,
			//the buffer is empty, just do the resizing
			//otherwise copy the elements from the old to the new array
			if( readIndex < writeIndex ) {
				// Array buffers are always copied from readIndex to the old end, whatever the
				// delay type.
				int len1 = Math.min(arrays.length - readIndex, target); 
				System.arraycopy(arrays, readIndex, newArray, 0, len1);
				int len2 = Math.min(readIndex, target - len1);
				if( len2 > 0 )
					System.arraycopy( arrays, 0, newArray, len1, len2);
				//Adjust the write index and read index 
				writeIndex = (writeIndex-readIndex) % target;
				readIndex = 0;
				count = len1 + len2;
			} else {
				// the used part wraps around the end of the buffer
				int len1 = arrays.length - readIndex;
				System.arraycopy(arrays, readIndex, newArray, 0, len1);
				int len2 = Math.min(readIndex, target - len1);
				System.arraycopy( arrays, 0, newArray, len1, len2);
				//Adjust the write index and read index
				writeIndex = (len1+writeIndex) % target;
				readIndex = 0;
				count = len1 + len2;
			}
		}
		arrays = newArray;
		// The first count cells hold the old HyperArray objects. The rest of the new buffer gets
		// fresh arrays.
		for( int i=count; i<arrays.length; i++) { 
			arrays[i] = new HyperArray(dimensions);
		}
	}

	private void resizeFlags(int target, int oldTargetLength) {
		BitSet newArray;
		// The flags are rotated the same way as the cells so that bit i still matches cell i.
		// BitSet.get(from, to) returns those bits starting at index 0.
		if( readIndex < writeIndex ) {
			int len1 = Math.min(oldTargetLength - readIndex, target); 
			newArray = filled.get(readIndex, readIndex+len1);
			int len2 = Math.min(readIndex, target - len1);
			if( len2 > 0 ) {
				int k = filled.nextSetBit(0);
				// Bits of the wrapped part below len2 move to len1 + k.
				while( k >= 0 && k < len2 ) {
					newArray.set(len1+k); 
					k = filled.nextSetBit(k+1);
				}
			}
		} else {
			// the used part wraps around the end of the buffer
			int len1 = oldTargetLength - readIndex;
			newArray = filled.get(readIndex, oldTargetLength);
			int len2 = Math.min(readIndex, target - len1);
			if( len2 > 0 ) {
				int k = filled.nextSetBit(0);
				while( k >= 0 && k < len2 ) {
					newArray.set(len1+k); 
					k = filled.nextSetBit(k+1);
				}
			}
		}
		filled = newArray;
	}

	private boolean canShrink(int len, int required, double time) {
		// A shrink is allowed only when the need is under a third of the length and the block
		// period after the last shrink has passed. Example: a length of 30 allows it for a need of
		// 9 but not 10.
		if( required >= len/3 || !(time >= blockUntil) )
			//No shrinking
			return false;
		if(delayType != Type.MATERIAL_DELAY)
			return true;
		// Material mode also requires the read-to-write span to fit in required and every cell in
		// use to lie inside it, so no stored material is dropped.
		if( readIndex < writeIndex ) {
			if( writeIndex - readIndex > required )
				return false;
			//check that there are no set bit beyond the write index
			if( filled.nextSetBit(writeIndex) >= 0)
				return false;
			//check that there is no set bit in the left part
			int setBit = filled.nextSetBit(0);
			if( setBit >= 0 && setBit < readIndex )
				return false;
		} else {
			// The wrapped span length is writeIndex + len - readIndex.
			if( writeIndex+len - readIndex > required )
				return false;
			//check that there is no set bit between the write and the read index
			int setBit = filled.nextSetBit(writeIndex);
			if( setBit >= 0 && setBit < readIndex )
				return false;
		}
		return true;
	}
	
	private int targetSize(int currentLen, int required, double time) {
		// An exact delay at the start time gets exactly the required size, with no reserve.
		if( delayType == Type.EXACT_DELAY && !(time > startTime) ) {
			//exact delay at the start time: allocate just what is required
			return required;
		}
		// grow with a reserve, but at least to the required size
		int targetLen = grownSize(currentLen);
		return targetLen < required ? required : targetLen ;
	}

	/* ***************************************************** */
	/* Abstract functions                                    */
	/* ***************************************************** */

	/**
	 * Returns the next input value.
	 * <p>
	 * This function is to be implemented for scalar Delay elements ONLY: does not apply to array inputs.
	 */
	@MireMexInternalCodegenAPI
	public double getInput() {
		throw new RuntimeException(com.miremex.engine.internal.Messages.INPUT_NOT_DEFINED);
	}

	/**
	 * Returns the initial value, 0 by default
	 */
	@MireMexInternalCodegenAPI
	public double getInitialValue() {
		return 0;
	}

	/**
	 * Returns the value used to pad new buffer cells when the delay grows.
	 * <p>
	 * By default, the exact delay uses the value at the read index, other delay types use 0.
	 * @return the value used to pad gaps in the time series
	 * @see #getInitialValue()
	 */
	@MireMexInternalCodegenAPI
	public double getMissingValue() {
		// For the exact delay, padding repeats the value currently at the read index.
		return (delayType == Type.EXACT_DELAY) ? values[readIndex] : 0;
	}

	/**
	 * Fills the given hyper-array with the next input values.
	 * <p>
	 * This function is to be implemented for array Delay elements ONLY.
	 * @param hyperSample hyper-array to fill with the next input values
	 */
	@MireMexInternalCodegenAPI
	public void getInput(HyperArray hyperSample) {
		throw new RuntimeException(com.miremex.engine.internal.Messages.INPUT_NOT_DEFINED);
	}

	/**
	 * Fills the given hyper-array with the initial values, zeros by default
	 */
	@MireMexInternalCodegenAPI
	public void getInitialValue(HyperArray initial) {
		Arrays.fill( initial.getData(), 0);
	}

	/**
	 * Fills the given hyper-array with the values used to pad new buffer cells when the delay grows.
	 */
	@MireMexInternalCodegenAPI
	public void getMissingValue(HyperArray output) {
		if( delayType == Type.EXACT_DELAY )
			//Exact delays use the value at the read index
			output.copyFrom(arrays[readIndex]);
		else
			//Information and Material delays use zeros
			Arrays.fill( output.getData(), 0);
	}

	/**
	 * This function is used in the updateDelay() method.
	 * <p>
	 * @return the current delay time
	 */
	public abstract double getDelayTime();


	/* ***************************************************** */
	/* Output functions                                      */
	/* ***************************************************** */

	/**
	 * Returns the delayed scalar value at the current model time.
	 * <p>
	 * Before the delay is initialized, returns the initial value.
	 * @return the value from the buffer
	 */
	public final double getScalar(){
		// Before the first delay update, a one-cell buffer with the initial value is created on
		// demand.
		if( currentDelay < 0 ) {
			if( values.length == 0 ) {
				values = new double[1];
				values[0] = getInitialValue();
			}
			return values[0];
		} else {
			double currTime = engine.time();
			return values[indexAt(currTime, values.length)];
		}
	}

	/**
	 * Returns the delayed hyper-array at the current model time.
	 * <p>
	 * Before the delay is initialized, returns the initial value.
	 * @return the internal hyper-array from the buffer
	 */
	public final HyperArray getArray(){
		if( currentDelay < 0 ){
			if( arrays.length == 0 ) {
				arrays = new HyperArray[]{new HyperArray(dimensions)};
				getInitialValue(arrays[0]);
			}
			// The stored object itself is returned, so changes made by the caller change the
			// history.
			return arrays[0];
		} else {
			double currTime = engine.time();
			return arrays[indexAt(currTime, arrays.length)];
		}
	}
	
	private int indexAt(double currTime, int n){
		// Output may be read between samples. Each full timeStep past nextSampleTime moves one
		// cell ahead of readIndex, never past the last written cell.
		double deltaTime = currTime - nextSampleTime;
		if(deltaTime < 0)
			return readIndex;
		
		int k = readIndex;
		// Example: with timeStep 1 and nextSampleTime 10, time 9.5 returns readIndex, time 10
		// returns readIndex+1 and time 11.5 returns readIndex+2.
		do
		{
			k = (k + 1) % n;
			//never go past the last written entry
			if( k == writeIndex ) {
				return (writeIndex-1+n) % n;
			}
			deltaTime -= timeStep;
		}
		while(deltaTime >= 0);
		return k;
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		// engine is transient and is attached again from the snapshot stream.
		s.defaultReadObject(); // deserialize what you can.
		//Initialize the access to the engine
		this.engine = SnapshotInputStream.getEngine(s);
	}

}
