package com.welbezo.bugtale.agent.instrument;

import com.welbezo.bugtale.agent.UnsafeUtil;
import com.welbezo.bugtale.agent.a.h.MH;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.contexts.TakipiInternalP1Context;
import com.takipi.sdk.v1.internal.agent.shared.p1.core.metrics.TakipiInternalP1Metric;

import java.util.Iterator;
import java.util.Set;

import sun.misc.Unsafe;

public abstract class AbstractMetric extends NamedInstrumentHandle implements TakipiInternalP1Metric {
   public static void resetDefaults() {
      defaultDepth = 4;
   }

   protected AbstractMetric(String namespace, String id, long handle, String name, String category, String displayName, String unit, String description, Set dimensions, int metricType, long emptyValue) {
      this(namespace, id, handle, name, category, displayName, unit, description, dimensions, metricType, emptyValue, 0, getDefaultDepth());
   }

   protected AbstractMetric(String namespace, String id, long handle, String name, String category, String displayName, String unit, String description, Set dimensions, int metricType, long emptyValue, int offset) {
      this(namespace, id, handle, name, category, displayName, unit, description, dimensions, metricType, emptyValue, offset, getDefaultDepth());
   }

   protected AbstractMetric(String namespace, String id, long handle, String name, String category, String displayName, String unit, String description, Set dimensions, int metricType, long emptyValue, int offset, int width) {
      super(namespace, id, handle, name);
      int metricId = (int) MH.cm(handle, name, category, displayName, unit, description, hashAll(dimensions), metricType, offset, ContextKeys.getMaxContexts(), width, emptyValue);
      UnsafeLongArray metric;
      if ((metric = MetricStore.getMetric(metricId)) == null) {
         throw new RuntimeException((new StringBuilder()).append("Error creating metric ").append(name).toString());
      } else {
         this.storage = metric;
         this.width = width;
         this.emptyValue = emptyValue;
         this.offset = offset;
      }
   }

   @Override
   public void clear(TakipiInternalP1Context context) {
      int index = ((MetricContext)context).getIndex();
      Unsafe unsafe = UnsafeUtil.get();

      for(int slot = 0; slot < this.width; ++slot) {
         unsafe.putLongVolatile(this.storage.values, this.storage.offset + (long) Unsafe.ARRAY_LONG_INDEX_SCALE * this.slotIndex(index, slot), this.emptyValue);
      }

   }

   // Probes the context's slots starting from a per-thread hash; returns the attempt count on success,
   // the attempt at which the update was rejected, or -1 when every probe lost its compare-and-set.
   protected final int tryUpdate(int index, long longValue, double doubleValue) {
      int hash = (int)Thread.currentThread().getId();
      hash = mix(hash);
      int probes = this.probeCount();
      long[] casValues = new long[2];

      for(int attempt = 0; attempt < probes; ++attempt) {
         int slot = this.slotIndex(index, hash & this.width - 1);
         if (!this.updateSlot(slot, longValue, doubleValue, casValues)) {
            return attempt;
         }

         if (this.storage.compareAndSet(slot, casValues[0], casValues[1])) {
            return attempt + 1;
         }

         hash = mix(hash);
      }

      return -1;
   }

   private int slotIndex(int index, int slot) {
      return this.offset + index * this.width + slot;
   }

   protected abstract boolean updateSlot(int slot, long longValue, double doubleValue, long[] casValues);

   private int probeCount() {
      return 2 * this.width;
   }

   private static int mix(int value) {
      value = (value >> 24 ^ value) * 73244475;
      value = (value >> 24 ^ value) * 73244475;
      return value >> 24 ^ value;
   }

   private static int getDefaultDepth() {
      return defaultDepth;
   }

   private static String[] hashAll(Set values) {
      String[] result = new String[values.size()];
      int position = 0;

      String value;
      for(Iterator iterator = values.iterator(); iterator.hasNext(); result[position++] = ProbeCodegen.normalizePath(value)) {
         value = (String)iterator.next();
      }

      return result;
   }

   private static int defaultDepth = 4;
   protected final UnsafeLongArray storage;
   private final int width;
   private final long emptyValue;
   private final int offset;
}
