/*
 * Holds one actor's record as loaded from a binary stream and answers whether it may take part in
 * the scene under the current switch state. The static read method is the only way to build an
 * instance: it fills either the condition slots and stats or the bounds, depending on the sign of
 * kind, then loads the condition sets and marks the selection dirty. checkConditions and
 * refreshSelection both consult the SwitchStore singleton. The event list from getEntries is
 * recomputed only after markDirty, so callers must mark the actor dirty whenever the switches
 * change.
 */
package rpg.basic.scene;

import java.io.DataInputStream;

public class ActorData {
   private boolean active;
   private int id;
   private int x;
   private int y;
   private int kind;
   private boolean[] conditionsEnabled;
   private short[] conditionValues;
   private byte[] stats;
   private short[] bounds;
   private int speed;
   private byte[] extra;
   /**
    * Candidate condition sets; at most one of them is chosen into selected.
    */
   private ConditionSet[] entries;
   private ConditionSet selected;
   /**
    * Set by markDirty; refreshSelection recomputes selected only while this is true.
    */
   private boolean dirty;

   public final boolean isActive() {
      return this.active;
   }

   public final void deactivate() {
      this.active = false;
   }

   public final void activate() {
      this.active = true;
   }

   /**
    * True while the record is not in use and, for an actor (kind >= 0), its conditions hold; a
    * zone (kind < 0) has no conditions.
    */
   public final boolean canSpawn() {
      return !this.active && (this.kind < 0 || this.checkConditions());
   }

   /**
    * Slot i applies comparison op i, so slot 0 needs the first variable above its value, slot 1
    * equal to it and slot 2 below it; disabled slots are ignored and all disabled gives true. With
    * slots 0 and 2 enabled at 5 and 10, only 6 to 9 pass. conditionsEnabled exists only when kind
    * >= 0.
    */
   public final boolean checkConditions() {
      int firstVar = SwitchStore.getInstance().getFirstVar();

      for(int i = 0; i < 3; ++i) {
         if(this.conditionsEnabled[i] && !this.compare(firstVar, this.conditionValues[i], i)) {
            return false;
         }
      }

      return true;
   }

   // op 0: greater than, 1: equal, 2: less than
   private final boolean compare(int value, int threshold, int op) {
      switch(op) {
      case 0:
         return value > threshold;
      case 1:
         return value == threshold;
      case 2:
         return value < threshold;
      default:
         return false;
      }
   }

   /**
    * Returns the live array, so changes by callers affect this actor; it is null when kind >= 0.
    */
   public final short[] getBounds() {
      return this.bounds;
   }

   /**
    * Bounds 0 and 1 are shifted by x and bounds 2 and 3 by y, in place.
    */
   private final void applyOffsets() {
      this.bounds[0] += this.x;
      this.bounds[1] += this.x;
      this.bounds[2] += this.y;
      this.bounds[3] += this.y;
   }

   public final int getSpeed() {
      return this.speed;
   }

   public final byte[] getExtra() {
      return this.extra;
   }

   public final void markDirty() {
      this.dirty = true;
   }

   // Picks the highest-priority entry whose conditions currently hold
   private final void refreshSelection() {
      // Because the comparison is strict and bestPriority starts at -1, a set is picked only
      // with priority 0 or more, and on equal priorities the earliest set wins.
      if(this.dirty) {
         this.dirty = false;
         this.selected = null;
         byte bestPriority = -1;
         int count = this.entries.length;

         for(int i = 0; i < count; ++i) {
            if(this.entries[i].getPriority() > bestPriority && this.entries[i].checkAll(SwitchStore.getInstance().getFirstVar(), SwitchStore.getInstance().getSwitches())) {
               bestPriority = this.entries[i].getPriority();
               this.selected = this.entries[i];
            }
         }

      }
   }

   /**
    * Returns the events of the selected set, or null when no set currently passes.
    */
   public final ScriptReader[] getEntries() {
      this.refreshSelection();
      return this.selected == null?null:this.selected.getEvents();
   }

   public final int getId() {
      return this.id;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   /**
    * stats exists only when kind >= 0.
    */
   public final int getAction() {
      return this.stats[0];
   }

   // stats[1]: the actor starts visible (non-zero)
   public final boolean isVisible() {
      return this.stats[1] != 0;
   }

   // stats[2]: 0 none, 1 talk (fire while touching), 2 touch, 3 automatic
   public final int getTriggerType() {
      return this.stats[2];
   }

   public final boolean isMirroredX() {
      return this.stats[3] == 1;
   }

   public final boolean isMirroredY() {
      return this.stats[4] == 1;
   }

   public final int getKind() {
      return this.kind;
   }

   /**
    * Field order: int id, short x, y and kind, then a kind-dependent block, a speed
    * byte, a flag with six optional extra bytes, and a count byte followed by that many condition
    * sets. Any exception is printed and null is returned.
    */
   public static final ActorData read(DataInputStream in) {
      try {
         ActorData data = new ActorData();
         data.id = in.readInt();
         data.x = in.readShort();
         data.y = in.readShort();
         data.kind = in.readShort();
         // A non-negative kind carries five stat bytes and three condition slots, each a flag
         // followed by a short only when the flag is set; a negative kind carries four bounds
         // shorts instead.
         if(data.kind >= 0) {
            data.stats = new byte[5];
            in.readFully(data.stats);
            data.conditionsEnabled = new boolean[3];
            data.conditionValues = new short[3];

            for(int i = 0; i < 3; ++i) {
               data.conditionsEnabled[i] = in.readBoolean();
               if(data.conditionsEnabled[i]) {
                  data.conditionValues[i] = in.readShort();
               }
            }
         } else {
            data.bounds = new short[4];

            for(int i = 0; i < 4; ++i) {
               data.bounds[i] = in.readShort();
            }

            data.applyOffsets();
         }

         data.speed = in.readByte();
         if(in.readBoolean()) {
            data.extra = new byte[6];
            in.readFully(data.extra);
         }

         byte count = in.readByte();
         data.entries = new ConditionSet[count];

         for(int i = 0; i < count; ++i) {
            data.entries[i] = ConditionSet.read(in);
         }

         // Forces the first getEntries call to compute the selection.
         data.markDirty();
         return data;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("UnitData::produceUnitData error, is : ").append(e).toString());
         return null;
      }
   }

   private ActorData() {
   }
}
