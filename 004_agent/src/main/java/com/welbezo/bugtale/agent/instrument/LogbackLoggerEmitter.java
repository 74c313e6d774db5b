/*
 * Patches the three Logback Logger filterAndLog methods listed in buildMap. The constructor builds
 * one LogbackFilterEmitter for each. emitSite chooses one by exact method name and passes it to
 * emitLogCall, or returns the counter unchanged for any other name. emitFlag emits only the
 * InsnHelper count step.
 */
package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.org.objectweb.asm.MethodVisitor;

import java.util.Map;

public final class LogbackLoggerEmitter extends AbstractLogEmitter implements LogEmitter {

  private final LogEmitter varargsEmitter, singleArgEmitter, doubleArgEmitter;

  public LogbackLoggerEmitter(int id) {
    // The base always receives 8, whatever id is passed.
    super(8);
    this.varargsEmitter = new LogbackVarargsFilterEmitter(this);
    this.singleArgEmitter = new LogbackSingleArgFilterEmitter(this);
    this.doubleArgEmitter = new LogbackDoubleArgFilterEmitter(this);
  }

  @Override
  protected final Map buildMap() {
    return mapOf(null, "ch/qos/logback/classic/Logger",
      "filterAndLog_0_Or3Plus(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "filterAndLog_1(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Throwable;)V",
      "filterAndLog_2(Ljava/lang/String;Lorg/slf4j/Marker;Lch/qos/logback/classic/Level;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Throwable;)V");
  }
    
  /**
   * Runs from the base constructor before the three emitter fields are assigned, which is why it
   * returns this rather than a field.
   */
  @Override
  protected final LogEmitter createEmitter() {
    return this;
  }
    
  @Override
  public final int emitSite(int slot, MethodVisitor m, String name, String desc) {
    final LogEmitter emitter;
    if("filterAndLog_0_Or3Plus".equals(name))    emitter = varargsEmitter;
    else if("filterAndLog_1".equals(name))       emitter = singleArgEmitter;
    else if("filterAndLog_2".equals(name))       emitter = doubleArgEmitter;
    else
      return slot;
    return emitLogCall(m, slot, emitter);
  }

  @Override
  public final int emitFlag(int slot, MethodVisitor m, boolean isTrue) {
    return emitLoadLogger(m, slot);
  }
}
