/*
 * Keeps one shared game state: owned pets in a Hashtable under small integer keys, a team of up to
 * five pet keys with `selected` counting the filled ones, a 99-entry item count array, money,
 * position, a per-type attribute map and story variables held in a SwitchStore. getInstance builds
 * the object and init allocates the arrays, while reset and load fill them with a new-game or
 * saved state. The team helpers treat -1 as an empty team key and keep filled keys at the front,
 * moving the static active team index along with them. Item changes clear `dirty`, and the next
 * buffer read rebuilds an [item, count] list plus three per-category id lists from the counts.
 * save and load stream every part of this state in one fixed order that must match field for
 * field.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import rpg.basic.actor.MapActor;
import rpg.basic.db.RecordTable;
import rpg.basic.info.IntObjectMap;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.SwitchStore;
import rpg.extend.db.Database;
import rpg.extend.gameUI.QuestPanel;

public class PetCenter
{
    /**
     * Single shared object, created on the first getInstance call.
     */
    private static PetCenter instance = null;
    /**
     * Cached Pet objects for the team, refreshed from teamKeys by getTeamPets; only the first
     * `selected` entries are rewritten there.
     */
    private Pet[] teamPets;
    /**
     * Every owned pet, keyed by an Integer that is also stored in the pet through setKey; save
     * writes each key as one byte.
     */
    private Hashtable pets;
    private int moeny;
    public static boolean enabled;
    /**
     * Five groups of two table-3 record indices, filled by buildRecordGroups.
     */
    public static int[][] recordGroups;
    /**
     * Static pet trainer level; it sets how many pets tryAddPet may store, and it is saved and
     * loaded.
     */
    private static int level;
    private static int count;
    /**
     * Twelve values where 0 marks an empty slot; they are saved and loaded one byte each.
     */
    public int[] teamSlots = new int[12];
    /**
     * Key handed out by the latest addPet; reset sets it to -1.
     */
    private int cursor;
    /**
     * Pet keys of the team, -1 for an empty entry; compactTeam keeps the filled entries first so
     * index `selected` is the next free one.
     */
    private int[] teamKeys;
    /**
     * Number of filled team keys; getTeamPets, restoreTeamPets and addFren all index by it.
     */
    private int selected;
    private int feedCount;
    /**
     * Count per item id; the incremental add and remove methods keep each count within 0..99.
     */
    private byte[] sceneId;
    private byte[][] buff;
    /**
     * True while buff and the three category lists match sceneId; every item change and load set
     * it to false so the next read rebuilds them.
     */
    private boolean dirty;
    /**
     * Item ids of categories 0, 1 and 2, valid only up to lengthA, lengthB and lengthC.
     */
    private byte[] bufferA;
    private byte[] bufferB;
    private byte[] bufferC;
    private int lengthA;
    private int lengthB;
    private int lengthC;
    /**
     * One flag per table-5 record, plus one extra entry.
     */
    public boolean[] flags;
    private boolean modified;
    private int mapId;
    /**
     * -1 in posX or posY means no stored position, as hasPosition checks.
     */
    private int posX;
    private int posY;
    private int posZ;
    private static int previousActiveId;
    /**
     * Team index of the active pet, -1 for none; previousActiveId keeps the value that came before
     * the last setActiveId.
     */
    private static int activeId;
    /**
     * Store of story variables and switches; it is only assigned in load and reset, so one of them
     * must run before addPet, markSeen, setStoryVar, getVarValues or save use it.
     */
    SwitchStore msgSpriteFrame;
    /**
     * Values written to story variable 0, kept in order; storyCount is the next free index, up to
     * 120 entries.
     */
    public int[] storyHistory;
    public int storyCount;
    private Vector extras = new Vector();
    /**
     * State per pet type: -1 unseen, 0 seen, and a positive value for how many of that type were
     * obtained.
     */
    private int[] attrMap = new int[80];

    public static PetCenter getInstance()
    {
        if (instance == null)
        {
            instance = new PetCenter();
            // instance is assigned before init runs, so a getInstance call made during init gets
            // this same object instead of building another one.
            instance.init();
        }

        return instance;
    }

    private final void init()
    {
        // Only allocation happens here; team keys become -1, the attribute map becomes -1 and
        // msgSpriteFrame is set only by reset or load.
        Database database = Database.getInstance();
        this.teamPets = new Pet[5];
        this.pets = new Hashtable(85);
        this.teamKeys = new int[5];
        this.sceneId = new byte[99];
        this.bufferA = new byte[50];
        this.bufferB = new byte[50];
        this.bufferC = new byte[50];
        // recordGroups must exist before buildRecordGroups writes into it.
        recordGroups = new int[5][2];
        this.buildRecordGroups();
        this.storyHistory = new int[120];
        this.storyCount = 0;
        this.flags = new boolean[database.getTableSize(5) + 1];
        level = 1;
    }

    private PetCenter()
    {
    }

    public int getLevel()
    {
        return level;
    }

    public void incrementLevel()
    {
        level++;
    }

    /**
     * Counts types obtained at least once; seen-only (0) and unseen (-1) types are left out. With
     * attrMap starting {-1, 0, 2, 1} and every later entry -1, the result is 2, and it is also
     * left in the static count.
     */
    public int countAttrs()
    {
        count = 0;
        for (int i = 0; i < attrMap.length; i++)
        {
            if (attrMap[i] > 0)
            {
                count++;
            }
        }
        return count;
    }

    public final int[] getTeamSlots()
    {
        return teamSlots;
    }

    public final void clearTeamSlots()
    {
        for (int i = 0; i < teamSlots.length; i++)
        {
            teamSlots[i] = 0;
        }
    }

    // returns the value of the n-th non-empty team slot
    public final int getTeamSlot(int position)
    {
        // Starts at -1 so the first non-empty slot becomes index 0. With slots {0, 7, 0, 9},
        // position 1 reaches filled == 1 at i = 3 and returns 9, and any position past the last
        // filled slot returns 0.
        int filled = -1;

        for (int i = 0; i < teamSlots.length; i++)
        {
            if (teamSlots[i] != 0)
            {
                ++filled;
            }

            if (position == filled)
            {
                return teamSlots[i];
            }
        }

        return 0;
    }

    public final void addTeamSlot(int value)
    {
        // Writes into the first empty slot; when all twelve are filled the value is dropped
        // without notice.
        for (int i = 0; i < teamSlots.length; i++)
        {
            if (teamSlots[i] == 0)
            {
                teamSlots[i] = value;
                return;
            }
        }

    }

    public final Pet getPet(int key)
    {
        // Keys below -1 give null without a lookup; -1, the empty team marker, is still looked up.
        if (key < -1)
        {
            return null;
        }
        return (Pet) this.pets.get(new Integer(key));
    }

    public final Pet[] getTeamPets()
    {
        // Team entries at or past `selected` keep whatever Pet they held before.
        for (int i = 0; i < this.selected; i++)
        {
            this.teamPets[i] = this.getPet(this.teamKeys[i]);
        }

        return this.teamPets;
    }

    public final int getPetTotal()
    {
        return this.pets.size();
    }

    public final int addPet(int type, int petLevel)
    {
        int key = 0;
        Pet pet = Pet.create(type);
        // take the lowest free key
        for (; this.pets.containsKey(new Integer(key)); key++)
        {
        }
        this.cursor = key;
        pet.setKey(key);
        pet.setLevel(petLevel);
        this.pets.put(new Integer(key), pet);
        // Type counts are not updated while story variable 0 equals 5, which is the same condition
        // markSeen checks.
        if (this.getVarValues()[0] != 5)
        {
            // An unseen type (-1) goes straight to 1 rather than to 0, so a type counts as
            // obtained once the first pet of it is added.
            if (this.attrMap[type] == -1)
            {
                this.attrMap[type] = 1;
            }
            else
            {
                this.attrMap[type]++;
            }
        }
        return key;
    }

    public final void removePet(int key)
    {
        this.pets.remove(new Integer(key));
    }

    public final void restoreTeamPets()
    {
        // Writes the cached team Pets back into the table under their team keys, replacing any
        // entry put there since the last getTeamPets.
        for (int i = 0; i < this.selected; i++)
        {
            this.pets.put(new Integer(this.teamKeys[i]), this.teamPets[i]);
        }

    }

    // replaces the pet with the next type, keeping its stats, level and key
    public final void evolvePet(Pet pet)
    {
        // The evolved form is the record right after the current one. Growth index, learned
        // skills, bonusStats[2] and [3], level and key carry over, and any other bonus stat comes
        // from Pet.create.
        int type = pet.getRecordId() + 1;
        int key = pet.getKey();
        int petLevel = pet.getLevel();
        int scl = pet.getGrowthIndex();
        int attack = pet.bonusStats[2];
        Pet evolved = Pet.create(type);
        evolved.setGrowthIndex(scl);
        evolved.setLearnedSkills(pet.getLearnedSkills());
        evolved.bonusStats[2] = attack;
        evolved.bonusStats[3] = pet.bonusStats[3];
        evolved.setLevel(petLevel);
        evolved.setKey(key);
        this.pets.put(new Integer(key), evolved);
        // Refreshes the team cache so a team member that evolved shows the new object.
        getTeamPets();
    }

    public final void changePetType(int type, int key)
    {
        // The key must already be in the table; only its level and key carry over to the new pet.
        int petLevel = ((Pet) this.pets.get(new Integer(key))).getLevel();
        Pet pet = Pet.create(type);
        pet.setLevel(petLevel);
        pet.setKey(key);
        this.pets.put(new Integer(key), pet);
        this.getTeamPets();
        Object oldPet = null;
        Object newPet = null;
    }

    public final Hashtable getPets()
    {
        // Calls levelUp(0) on every pet, then returns the live table itself, so changes a caller
        // makes act on the stored pets.
        Enumeration keys = this.pets.keys();

        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            ((Pet) this.pets.get(key)).levelUp(0);
        }

        return this.pets;
    }

    /**
     * A pet goes into the first empty team entry when one exists, with no capacity check.
     * Otherwise storage holds at most 100 - (5 - level) * 20 + selected pets: at level 1 with 5
     * team members that is 25. false comes back both when the pet is stored outside the team and
     * when storage is full.
     */
    private boolean tryAddPet(int type, int petLevel)
    {
        for (int i = 0; i < this.teamKeys.length; i++)
        {
            if (this.teamKeys[i] == -1)
            {
                this.teamKeys[i] = this.addPet(type, petLevel);
                this.selected++;
                return true;
            }
        }

        if (this.pets.size() >= 100 - (5 - level) * 20 + this.selected)
        {
            BattleScreen.getInstance().showTip("Trung tâm Yêu Thú đã đầy, hãy nhanh chóng tăng cấp Ngự Yêu Sư");
            return false;
        }
        else
        {
            this.addPet(type, petLevel);
            return false;
        }
    }

    public void addFren(int key)
    {
        // Writes at index `selected` with no bound check, so it relies on compactTeam having kept
        // the filled keys in front and on the team not being full.
        this.teamKeys[this.selected] = key;
        this.selected++;
    }

    public void removeFriend(int key, int mode)
    {
        // Mode 0 deletes the pet as well; getTeamPets runs while the key is still in the team, so
        // its cache entry becomes null before removeFromTeam drops it. Mode 1 only takes the pet
        // off the team.
        switch (mode)
        {
            case 0:
                this.removePet(key);
                this.getTeamPets();
                this.removeFromTeam(key);
                break;
            case 1:
                this.removeFromTeam(key);
                this.getTeamPets();
                break;
            default:
                break;
        }
    }

    public void removeFromTeam(int key)
    {
        for (int i = 0; i < this.teamKeys.length; i++)
        {
            if (this.teamKeys[i] == key)
            {
                // Removing the active member clears the active index before the entry is emptied.
                if (i == getActivePetId())
                {
                    clearActive();
                }

                this.teamKeys[i] = -1;
                this.selected--;
            }
        }

        // Closes the gap left by removed entries so that index `selected` stays the first empty
        // one.
        this.compactTeam();
    }

    // moves team entries forward over empty slots
    public void compactTeam()
    {
        // Each empty entry takes the next filled entry after it. With {3, -1, -1, 7, 5} and active
        // index 3, 7 moves to index 1 and the active index becomes 1, then 5 moves to index 2,
        // which leaves {3, 7, 5, -1, -1}.
        for (int i = 0; i < this.teamKeys.length; i++)
        {
            if (this.teamKeys[i] == -1)
            {
                for (int next = i + 1; next < this.teamKeys.length; next++)
                {
                    if (this.teamKeys[next] != -1)
                    {
                        this.teamKeys[i] = this.teamKeys[next];
                        if (getActivePetId() == next)
                        {
                            // setActiveId also overwrites previousActiveId, so resetActive
                            // afterwards returns to the index from before this move.
                            setActiveId(i);
                        }

                        this.teamKeys[next] = -1;
                        break;
                    }
                }
            }
        }

    }

    public final int[] getPetIds()
    {
        return this.teamKeys;
    }

    public final int getPetCount()
    {
        return this.selected;
    }

    public final int getMoney()
    {
        return this.moeny;
    }

    public final void addMoney(int amount)
    {
        // An amount that would go past 999999 is dropped completely rather than clamped: 999990
        // plus 20 stays 999990. A negative amount adds 0.
        if (this.moeny + amount > 999999)
        {
            return;
        }

        this.moeny += amount < 0 ? 0 : amount;
    }

    public final void spendMoney(int amount)
    {
        // Subtracts the amount as given, with no lower check.
        this.moeny -= amount;
    }

    private final int countNonZero(byte[] values)
    {
        byte[] copy = values;
        int total = 0;

        for (byte value : copy)
        {
            if (value > 0)
            {
                ++total;
            }
        }

        return total;
    }

    public final void addItemsIncremental(int item)
    {
        // Counts stop at 99.
        if (this.sceneId[item] >= 99)
        {
            return;
        }

        ++this.sceneId[item];
        // Forces refreshBuff to rebuild the lists on the next read.
        this.dirty = false;
    }

    public int getItemCount(int item)
    {
        return this.sceneId[item];
    }

    public final void addItems(int item, int amount)
    {
        // Each unit goes through the capped step, so 97 plus 5 ends at 99.
        for (int i = 0; i < amount; i++)
        {
            this.addItemsIncremental(item);
        }

    }

    public final void removeItemsIncremental(int item)
    {
        if (this.sceneId[item] <= 0)
        {
            return;
        }

        --this.sceneId[item];
        this.dirty = false;
    }

    public final void subtractFromItem(int item, int amount)
    {
        for (int i = 0; i < amount; i++)
        {
            this.removeItemsIncremental(item);
        }

    }

    /**
     * Returns the count itself, not a yes or no value.
     */
    public final int hasItem(int item)
    {
        return this.sceneId[item];
    }

    public final byte[][] getBuff()
    {
        this.refreshBuff();
        return this.buff;
    }

    // counts the held items whose record type is 0 or 3
    public final int countBuffEntries()
    {
        int excluded = 0;
        this.refreshBuff();

        for (int i = 0; i < this.buff.length; i++)
        {
            // Value 4 of the table-2 record is the type being tested, and the result is the row
            // count minus the rows of any other type.
            RecordTable record = Database.getInstance().getRecord(2, this.buff[i][0]);
            if (record.getValue(4) != 0 && record.getValue(4) != 3)
            {
                ++excluded;
            }
        }

        return this.buff.length - excluded;
    }

    // rebuilds the [item, count] list and the per-category item lists
    public final void refreshBuff()
    {
        // Work is skipped while `dirty` is true, and buff is only reallocated when the number of
        // held item ids has changed.
        if (!this.dirty)
        {
            this.dirty = true;
            int total = this.countNonZero(this.sceneId);
            if (this.buff == null || this.buff.length != total)
            {
                this.buff = null;
                this.buff = new byte[total][2];
            }

            byte[] counts = this.sceneId;
            byte[][] entries = this.buff;
            int length = counts.length;
            // The category lists are refilled from the start, so their old contents past the new
            // lengths are ignored.
            this.lengthA = 0;
            this.lengthB = 0;
            this.lengthC = 0;
            int index = 0;

            for (int i = 0; i < length; i++)
            {
                if (counts[i] > 0)
                {
                    entries[index][0] = (byte) i;
                    RecordTable record = Database.getInstance().getRecord(2, entries[index][0]);
                    // Value 2 of the item's table-2 record picks which category list gets the id;
                    // rows come out in ascending item id order.
                    this.addItemEntry(entries[index][0], record.getValue(2));
                    entries[index++][1] = counts[i];
                }
            }
        }

    }

    protected void addItemEntry(byte item, int category)
    {
        // Categories outside 0..2 leave the item in buff only, with no category list entry.
        switch (category)
        {
            case 0:
                this.bufferA[this.lengthA++] = item;
                break;
            case 1:
                this.bufferB[this.lengthB++] = item;
                break;
            case 2:
                this.bufferC[this.lengthC++] = item;
                break;
            default:
                break;
        }

    }

    public final byte[] getBufferA()
    {
        this.refreshBuff();
        return this.bufferA;
    }

    public final int getBuffLengthA()
    {
        this.refreshBuff();
        return this.lengthA;
    }

    public final byte[] getBufferB()
    {
        this.refreshBuff();
        return this.bufferB;
    }

    public final int getBuffLengthB()
    {
        this.refreshBuff();
        return this.lengthB;
    }

    public final byte[] getBufferC()
    {
        this.refreshBuff();
        return this.bufferC;
    }

    public final int getBuffLengthC()
    {
        this.refreshBuff();
        return this.lengthC;
    }

    public final int getBufferLengthByType(int category)
    {
        // Unlike the per-list getters, this does not refresh first, so it returns the lengths from
        // the last rebuild; -1 stands for an unknown category.
        switch (category)
        {
            case 0:
                return this.lengthA;
            case 1:
                return this.lengthB;
            case 2:
                return this.lengthC;
            default:
                return -1;
        }
    }

    public final void setFlag(int index)
    {
        this.flags[index] = true;
        this.modified = false;
    }

    public final boolean hasPosition()
    {
        // reset stores -1 in both coordinates to mark that no position is saved.
        return this.posX != -1 && this.posY != -1;
    }

    public final void setPosition(int mapId, int posX, int posY)
    {
        this.mapId = mapId;
        this.posX = posX;
        this.posY = posY;
    }

    public final int getMapId()
    {
        return this.mapId;
    }

    public int getPosX()
    {
        return this.posX;
    }

    public int getPosY()
    {
        return this.posY;
    }

    public final void setActivePet(int type, int petLevel)
    {
        // The result of tryAddPet is ignored here, so callers cannot tell a stored pet from a full
        // storage.
        this.tryAddPet(type, petLevel);
    }

    public final void setCurrentPet(int key)
    {
        // Uses removal mode 0, which deletes the pet and drops it from the team.
        this.removeFriend(key, 0);
    }

    public final int getPetState(int key)
    {
        return ((Pet) this.pets.get(new Integer(key))).getTurnCount();
    }

    public final int getActivePetId()
    {
        return activeId;
    }

    public final int[] getTeamIds()
    {
        return this.teamKeys;
    }

    public static final void setActiveId(int id)
    {
        // Only one step of history is kept, so two calls in a row lose the older index.
        previousActiveId = activeId;
        activeId = id;
    }

    public static final void resetActive()
    {
        activeId = previousActiveId;
    }

    public static final void clearActive()
    {
        // previousActiveId is left as it is.
        activeId = -1;
    }

    public final void setStoryVar(int index, int value)
    {
        this.msgSpriteFrame.setVar(index, value);
        if (index == 0)
        {
            // Each write to variable 0 is also appended to the history.
            this.storyHistory[this.storyCount++] = value;
        }
        System.out.println("Cốt truyện" + value);
    }

    public final int[] getVarValues()
    {
        return this.msgSpriteFrame.getVars();
    }

    public final void save(DataOutputStream stream, int slot)
    {
        try
        {
            MapScene mapScene = App.getInstance().getMainScene();
            IntObjectMap info = BattleRules.getInfo();
            int index = 0;
            int step = 1;
            // The write order here must match load exactly, since nothing in the stream marks the
            // fields.
            stream.writeInt(activeId);
            stream.writeInt(mapScene.getSelectedId());
            // The save slot is marked in the game scene before the rest of the state is written.
            App.getInstance().getGameScene().markSaveSlot(slot);

            int length = this.msgSpriteFrame.getVars().length;
            for (int i = 0; i < length; i++)
            {
                stream.writeInt(this.msgSpriteFrame.getVars()[i]);
            }

            int teamLength = this.teamKeys.length;
            for (int i = 0; i < teamLength; i++)
            {
                stream.writeInt(this.teamKeys[i]);
            }

            stream.writeInt(this.feedCount);
            stream.writeInt(this.moeny);
            stream.writeInt(this.selected);

            int itemLength = this.sceneId.length;
            for (int i = 0; i < itemLength; i++)
            {
                stream.writeByte(this.sceneId[i]);
            }

            stream.writeInt(this.storyCount);

            int historyLength = this.storyHistory.length;
            for (int i = 0; i < historyLength; i++)
            {
                stream.writeInt(this.storyHistory[i]);
            }

            // The hero must be a FlyingHero; its tile x, tile y and state kind are read back by
            // load as posX, posY and posZ.
            MapActor hero = (FlyingHero) mapScene.getHero();
            stream.writeInt(hero.getTileX());
            stream.writeInt(hero.getTileY());
            stream.writeInt(hero.getStateKind());
            info.save(stream);
            stream.writeInt(this.pets.size());
            Enumeration keys = this.pets.keys();

            while (keys.hasMoreElements())
            {
                Integer key = (Integer) keys.nextElement();
                // Each key is written as a single byte just before its pet's data.
                stream.writeByte(key.byteValue());
                ((Pet) this.pets.get(key)).save(stream);
            }

            for (int i = 0; i < this.teamSlots.length; i++)
            {
                stream.writeByte(this.teamSlots[i]);
            }

            for (int i = 0; i < this.msgSpriteFrame.getSwitches().length; i++)
            {
                stream.writeByte(this.msgSpriteFrame.getSwitches()[i]);
            }

            for (int i = 0; i < this.attrMap.length; i++)
            {
                stream.writeInt(this.attrMap[i]);
            }

            stream.writeInt(QuestPanel.completedCount);
            for (int i = 0; i < QuestPanel.completedCount; i++)
            {
                stream.writeInt(QuestPanel.completedIds[i]);
            }

            stream.writeBoolean(FlyingHero.flying);
            stream.writeInt(level);
            return;
        }
        catch (Exception ex)
        {
            // Any I/O or cast failure is rethrown unchecked, carrying only the original exception
            // text.
            throw new RuntimeException(ex.toString());
        }
    }

    public final void load(DataInputStream stream)
    {
        try
        {
            // Loading takes the store itself, so a game can be loaded without calling reset first.
            this.msgSpriteFrame = SwitchStore.getInstance();
            App.getInstance();
            IntObjectMap info = BattleRules.getInfo();
            int index = 0;
            int step = 1;
            activeId = stream.readInt();
            // The value saved as the main scene's selected id is read back as the map id.
            this.mapId = stream.readInt();

            int length = this.msgSpriteFrame.getVars().length;
            for (int i = 0; i < length; i++)
            {
                // Values are read into the existing arrays, so each array must have the same
                // length as when the save was written.
                this.msgSpriteFrame.getVars()[i] = stream.readInt();
            }

            int teamLength = this.teamKeys.length;
            for (int i = 0; i < teamLength; i++)
            {
                this.teamKeys[i] = stream.readInt();
            }

            this.feedCount = stream.readInt();
            this.moeny = stream.readInt();
            this.selected = stream.readInt();

            int itemLength = this.sceneId.length;
            for (int i = 0; i < itemLength; i++)
            {
                this.sceneId[i] = stream.readByte();
            }

            this.storyCount = stream.readInt();

            int historyLength = this.storyHistory.length;
            for (int i = 0; i < historyLength; i++)
            {
                this.storyHistory[i] = stream.readInt();
            }

            this.posX = stream.readInt();
            this.posY = stream.readInt();
            this.posZ = stream.readInt();
            info.load(stream);
            // Item counts were replaced, so the item lists are rebuilt on the next read.
            this.dirty = false;
            int petTotal = stream.readInt();
            // Pets are dropped before reading, so only pets in the stream remain; each key is read
            // back as a signed byte.
            this.pets.clear();

            for (int i = 0; i < petTotal; i++)
            {
                byte key = stream.readByte();
                Pet pet = new Pet();
                pet.load(stream);
                pet.setKey(key);
                this.pets.put(new Integer(key), pet);
                Object released = null;
            }

            for (int i = 0; i < this.teamSlots.length; i++)
            {
                this.teamSlots[i] = stream.readByte();
            }

            for (int i = 0; i < this.msgSpriteFrame.getSwitches().length; i++)
            {
                this.msgSpriteFrame.getSwitches()[i] = stream.readByte();
            }

            for (int i = 0; i < this.attrMap.length; i++)
            {
                this.attrMap[i] = stream.readInt();
            }

            // QuestPanel.completedIds must already have room for the stored count.
            QuestPanel.completedCount = stream.readInt();
            for (int i = 0; i < QuestPanel.completedCount; i++)
            {
                QuestPanel.completedIds[i] = stream.readInt();
            }

            FlyingHero.flying = stream.readBoolean();
            level = stream.readInt();
            return;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }
    }

    public final void reset()
    {
        // Starts a new game: story variables and switches go to 0, team keys and the active index
        // to -1, and each type to unseen (-1).
        this.msgSpriteFrame = SwitchStore.getInstance();
        int length = this.msgSpriteFrame.getVars().length;

        for (int i = 0; i < length; i++)
        {
            this.msgSpriteFrame.getVars()[i] = 0;
        }

        for (int i = 0; i < this.msgSpriteFrame.getSwitches().length; i++)
        {
            this.msgSpriteFrame.getSwitches()[i] = 0;
        }

        this.clearTeamSlots();

        for (int i = 0; i < this.teamKeys.length; i++)
        {
            this.teamKeys[i] = -1;
        }

        activeId = -1;
        this.feedCount = 0;

        for (int i = 0; i < this.sceneId.length; i++)
        {
            this.sceneId[i] = 0;
        }

        for (int i = 0; i < this.bufferA.length; i++)
        {
            this.bufferA[i] = 0;
        }

        this.mapId = 0;
        this.posX = -1;
        this.posY = -1;

        this.pets.clear();
        this.selected = 0;
        this.moeny = 0;
        this.storyCount = 0;
        QuestPanel.completedCount = 0;

        for (int i = 0; i < this.attrMap.length; i++)
        {
            this.attrMap[i] = -1;
        }

        this.lengthA = 0;
        this.lengthB = 0;
        this.lengthC = 0;
        // Clearing `dirty` makes the next buffer read rebuild the lists from the zeroed counts.
        this.dirty = false;
        this.cursor = -1;
        level = 1;
    }

    public void markSeen(int type)
    {
        // Does nothing while story variable 0 equals 5, and only ever moves a type from unseen to
        // seen.
        if (this.getVarValues()[0] == 5)
        {
            return;
        }
        if (this.attrMap[type] == -1)
        {
            this.attrMap[type] = 0;
        }
    }

    public int getAttr(int type)
    {
        return this.attrMap[type];
    }

    // collects the table-3 records of kind 3 into pairs per group
    public void buildRecordGroups()
    {
        // One slot counter is shared by all five groups. Kinds 0, 1, 1 in that order fill
        // recordGroups[0][0], then [1][1], then the wrapped counter puts the last one in [1][0];
        // values outside 0..4 are skipped.
        int slot = 0;
        Database database = Database.getInstance();

        for (int i = 0; i < database.getTableSize(3); i++)
        {
            RecordTable record = database.getRecord(3, i);
            if (record.getValue(3) == 3)
            {
                if (record.getValue(4) == 0)
                {
                    recordGroups[0][slot++] = i;
                    if (slot == 2)
                    {
                        slot = 0;
                    }
                }

                if (record.getValue(4) == 1)
                {
                    recordGroups[1][slot++] = i;
                    if (slot == 2)
                    {
                        slot = 0;
                    }
                }

                if (record.getValue(4) == 2)
                {
                    recordGroups[2][slot++] = i;
                    if (slot == 2)
                    {
                        slot = 0;
                    }
                }

                if (record.getValue(4) == 3)
                {
                    recordGroups[3][slot++] = i;
                    if (slot == 2)
                    {
                        slot = 0;
                    }
                }

                if (record.getValue(4) == 4)
                {
                    recordGroups[4][slot++] = i;
                    if (slot == 2)
                    {
                        slot = 0;
                    }
                }
            }
        }

    }
}
