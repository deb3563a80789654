package com.miremex.engine.markup.material_handling;

/**
 * A material handling element that can fail and be repaired.
 */
public interface IMaterialFallible {

	/** Makes the element fail. */
	void fail();

	/** Repairs the failed element. */
	void repair();

	/** @return <code>true</code> if the element has failed */
	boolean isFailed();

	/** Called when the element has failed. */
	void onFailed();

	/** Called when the element has been repaired. */
	void onRepaired();
}
