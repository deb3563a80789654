package com.miremex.engine.internal;

/**
 * Number whose int value carries encoded agent type flags, decoded on construction.
 */
public final class AgentTypeRegistry extends Number implements ModelVMethods
{
  private static final long serialVersionUID = 8345962009736559013L;

  public static int getMagic()
  {
    return 1074168886;
  }

  /** XOR key applied to the encoded value */
   public static final int MAGIC_NUMBER = 427061;
  /** @deprecated This flag shall never be generated, only recognized */
  @Deprecated   public static final int DEPRECATED_FLAG = 2;
  /** Cannot be used together with SECONDARY_AGENT_TYPE */
   public static final int PRIMARY_AGENT_TYPE = 4;
  /** Cannot be used together with PRIMARY_AGENT_TYPE */
   public static final int SECONDARY_AGENT_TYPE = 8;
  /** Root agent in Applet */
   public static final int ROOT_IN_APPLET = 1; 
  /** Root agent in Application */
   public static final int ROOT_IN_APPLICATION = 512; 
  /** Root agent in Experiment */
   public static final int ROOT_IN_EXPERIMENT = 32;  
  /** Flag for legacy experiment host agents */
   public static final int LEGACY_EXPERIMENT_HOST = 4096;  
   /** Flag for experiment host agents of BatchRun type */
   public static final int BATCH_EXPERIMENT_HOST = LEGACY_EXPERIMENT_HOST + ROOT_IN_APPLET;	  
  /** Internal group shared for all root agents of the engine */
   public static final int ROOT_GROUP = 256; 
  /** Engine-used root agent flag */
   public static final int ENGINE_ROOT = 32768;
  /** All mutually exclusive kind flags; only one of them is kept */
   public static final int KIND_FLAGS = ENGINE_ROOT + ROOT_IN_APPLICATION + ROOT_IN_EXPERIMENT + SECONDARY_AGENT_TYPE + PRIMARY_AGENT_TYPE + DEPRECATED_FLAG;
  /** Kept only together with PRIMARY_AGENT_TYPE or SECONDARY_AGENT_TYPE */
   public static final long EMBEDDED_ROOT = 1L << 18;
  /** When added to another flag, no special root will be created for this agent type.
   * It allows several agent types of same type to co-exist on model root level. */
   public static final int NO_SPECIAL_ROOT = 1073741824; // 2^30
  
  private final int value;
  /**
   * Transient, so a deserialized instance has flags 0 while value is restored.
   */
  private final transient int flags;
  
  /**
   * value keeps the raw encoded number, which intValue and toString return, while flags holds the
   * decoded bits. Example: if the XOR yields 517 (512 + 4 + 1), 4 is dropped as a second kind flag
   * and 1 stays. No type bit remains, so flags is 513.
   */
  public AgentTypeRegistry(Number value) {
    this.value = value.intValue();
    int masked = this.value ^ MAGIC_NUMBER; // no magic
    // Only one kind flag survives, in this priority: ROOT_IN_APPLICATION, ENGINE_ROOT,
    // DEPRECATED_FLAG, PRIMARY_AGENT_TYPE, SECONDARY_AGENT_TYPE, ROOT_IN_EXPERIMENT. In the last
    // branch + binds tighter than &, so it is masked & 33, keeping ROOT_IN_APPLET at most.
    if ((masked & ROOT_IN_APPLICATION) == ROOT_IN_APPLICATION) masked = masked & ~(KIND_FLAGS - ROOT_IN_APPLICATION);
    else if ((masked & ENGINE_ROOT) == ENGINE_ROOT) masked = masked & ~(KIND_FLAGS - ENGINE_ROOT);
    else if ((masked & DEPRECATED_FLAG) == DEPRECATED_FLAG) masked = masked & ~(KIND_FLAGS - DEPRECATED_FLAG);
    else if ((masked & PRIMARY_AGENT_TYPE) == PRIMARY_AGENT_TYPE) masked = masked & ~(KIND_FLAGS - PRIMARY_AGENT_TYPE);
    else if ((masked & SECONDARY_AGENT_TYPE) == SECONDARY_AGENT_TYPE) masked = masked & ~(KIND_FLAGS - SECONDARY_AGENT_TYPE);
    else if ((masked & ROOT_IN_EXPERIMENT) == ROOT_IN_EXPERIMENT) masked = masked & ~(KIND_FLAGS - ROOT_IN_EXPERIMENT);
    else masked = masked & 1 + 32;
    // ROOT_IN_APPLET wins over LEGACY_EXPERIMENT_HOST, so getGroupBits never returns both.
    if ((masked & ROOT_IN_APPLET) == ROOT_IN_APPLET) masked &= ~LEGACY_EXPERIMENT_HOST;
    else if ((masked & LEGACY_EXPERIMENT_HOST) == LEGACY_EXPERIMENT_HOST) masked &= ~ROOT_IN_APPLET;
    // 12 is PRIMARY_AGENT_TYPE + SECONDARY_AGENT_TYPE. The compound assignment narrows the long
    // mask back to int.
    if ((masked & 12) == 0) masked &= ~EMBEDDED_ROOT;
    this.flags = masked;
  }
  
  public final double doubleValue() {
    return value;
  }

  public final float floatValue() {
    return value;
  }

  public final int intValue() {
    return value;
  }

  public final long longValue() {
    return value;
  }
  
  /**
   * Holds at most one kind flag, since the constructor keeps only one.
   */
  public final int getDeprecatedBits() {
    return flags & KIND_FLAGS;
  }

  public final int getGroupBits() {
    return flags & (ROOT_IN_APPLET + LEGACY_EXPERIMENT_HOST);
  }
  
  /** @return value with statically known flags removed */
  public final int getFlags() {
    return flags;
  }
  
  public final int getTypeBits() {
    return flags & (PRIMARY_AGENT_TYPE + SECONDARY_AGENT_TYPE);
  }

  /**
   * The encoded value that decodes to no flags: the engine's token before anything sets it.
   */
  public static Number defaultValue() {
    return Integer.valueOf(MAGIC_NUMBER);
  }

  /** @return the kind flag kept by the constructor, 0 when there is none */
  public final int getStatus() {
    return getDeprecatedBits();
  }

  /** @return the group flags, 0 when there are none */
  public final int getState() {
    return getGroupBits();
  }

  /** @return the number of decoded flags */
  public final int getMethodCount() {
    return Integer.bitCount(flags);
  }

  /** @return the number of agent type flags */
  @Override
  public final int getTypeCount() {
    return Integer.bitCount(getTypeBits());
  }

  public String toString()
  {
    return String.valueOf(intValue());
  }
 
}
