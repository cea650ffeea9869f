/*
 * Executes a compiled scene script, read byte by byte through a ScriptReader, and turns its
 * game-call commands into calls on a SceneView. Each command block is a 4-byte count followed by
 * that many commands: setup, expression, if, while or game call. Expressions read literals,
 * variables, strings and comparisons from the same stream. Script variables live in four slot
 * tables (ints, strings, images, actors) that a setup command allocates and that outlive resets.
 * The script runs either once on its own thread after setRunning(true), or in steps, where
 * setRunning(false) saves a starting frame and each advance() resumes from the frame stack. The
 * flags interrupted, ended and loopRestart unwind the nested block, branch and loop methods back
 * to the caller, while stopRequested is acted on only by runFrames.
 */
package rpg.basic.scene;

import java.util.Stack;

import javax.microedition.lcdui.Image;

import rpg.basic.actor.MapActor;
import rpg.basic.info.GameData;
import rpg.extend.game.GameScene;

/**
 * Runnable so that setRunning(true) can execute the script on a new thread; the threaded and
 * stepwise modes share the same reader, frames and flags.
 */
public class ScriptInterpreter
implements Runnable
{
    /**
     * Current read position into the script; control call 704 replaces it with a freshly loaded
     * reader.
     */
    private ScriptReader reader;
    private SceneView game;
    /**
     * Resume points for stepwise mode: each SlotArray holds a position to seek to in slot 0, the
     * block's command count in slot 2 and the index of the command to run next in slot 3.
     */
    private Stack frames;
    private boolean running;
    /**
     * Script variable tables, indexed by 2-byte slot numbers. Each stays null until an allocate
     * setup command of its kind runs, and resetState does not clear any of them, so values survive
     * a restart.
     */
    private int[] ints;
    private String[] strings;
    private Image[] images;
    private MapActor[] actors;
    /**
     * Set and cleared only by setup command 2.
     */
    private boolean paused;
    /**
     * Set by control call 705 to yield. In stepwise mode advance returns and later resumes; in
     * threaded mode an enclosing if re-runs itself until no interrupt occurs.
     */
    private boolean interrupted;
    /**
     * Set by control call 702; only runFrames checks it, after the current top-level command
     * finishes, and then rewinds the script to its beginning.
     */
    private boolean stopRequested;
    /**
     * Set when control call 704 loaded a new script; every block, branch and loop returns at once
     * so runFrames can read the new script's command count.
     */
    private boolean loopRestart;
    /**
     * Set by control call 703; stops execution and makes isDone true until the next reset.
     */
    private boolean ended;

    /**
     * Only a reader whose header value is 1 is adopted; for any other header the reader, view and
     * frame stack stay null.
     */
    public ScriptInterpreter(ScriptReader aReader, SceneView aGame)
    {
        if (aReader.getHeader() != 1)
        {
            return;
        }

        this.reader = aReader;
        this.game = aGame;
        this.frames = new Stack();
        // setSize(10) fills the stack with ten null entries; setRunning calls resetState, which
        // empties it, before it pushes the first frame.
        this.frames.setSize(10);
    }

    /**
     * Redirects every later game call, resource load and drawing request to another view.
     */
    public void setGame(SceneView aGame)
    {
        this.game = aGame;
    }

    /**
     * Drops every reference the interpreter holds, including the variable tables, so their
     * contents are lost rather than kept for a later run.
     */
    public void release()
    {
        this.reader = null;
        this.game = null;
        this.ints = null;
        this.strings = null;
        this.images = null;
        this.actors = null;
        this.frames = null;
    }

    /**
     * Always rewinds the script first. With true it starts a new thread that runs the top-level
     * block once; with false it pushes the starting frame so that advance() can step through the
     * script from the top.
     */
    public void setRunning(boolean aRunning)
    {
        this.resetState();
        this.running = aRunning;

        if (this.running)
        {
            new Thread(this).start();
        }
        else
        {
            this.pushInitialFrame();
            return;
        }
    }

    /**
     * Done either when an end control call ran or when the reader has consumed all script data.
     */
    public boolean isDone()
    {
        return (this.ended || this.reader.isAtEnd());
    }

    public boolean isRunning()
    {
        return this.running;
    }

    /**
     * Reads the top-level block's 4-byte command count, leaving the reader at the first command,
     * and saves that position, the count and index 0 as the frame that runFrames resumes from.
     */
    private void pushInitialFrame()
    {
        int count = this.reader.readUnsigned(4);
        SlotArray frame = this.newFrame(0);
        frame.setSlot(0, this.reader.getPosition());
        frame.setSlot(2, count);
        frame.setSlot(3, 0);
        this.pushFrame(frame);
    }

    /**
     * Rewinds the reader and clears the frames and control flags; the paused flag and the variable
     * tables are kept.
     */
    private void resetState()
    {
        this.reader.reset();
        this.frames.removeAllElements();
        this.interrupted = false;
        this.ended = false;
        this.loopRestart = false;
        this.stopRequested = false;
    }

    private void requestStop()
    {
        this.stopRequested = true;
    }

    /**
     * Runs one block, a 4-byte count followed by that many commands. It stops early, leaving the
     * reader mid-block, when a command sets interrupted, ended or loopRestart, so the caller sees
     * the flag and unwinds in turn; stopRequested does not stop it.
     */
    private void runCommands()
    {
        int count = this.reader.readUnsigned(4);
        int index = 0;

        while (index < count)
        {
            this.executeCommand();

            if (this.interrupted || this.ended || this.loopRestart)
            {
                break;
            }

            index++;
        }
    }

    /**
     * One step of stepwise mode: pops the saved frame, seeks to its position and runs commands
     * from its saved index until the count is reached, the data runs out or a flag stops it.
     */
    private void runFrames()
    {
        if (this.isStackEmpty())
        {
            return;
        }

        SlotArray frame = this.popFrame();
        int loopStart = frame.getSlot(0);
        int loopEnd = frame.getSlot(2);
        int loopIndex = frame.getSlot(3);
        this.reader.setPosition(loopStart);

        // a body whose data runs out (no end command, or a common script that failed to load) ends here
        while (loopIndex < loopEnd && !this.reader.isAtEnd())
        {
            // Before each command a frame holding that command's start position and index is
            // pushed, and it is popped only when the command completes. After an interrupt or an
            // end it stays on top, so the next advance re-runs the same top-level command with the
            // same index.
            SlotArray next = this.newFrame(1);
            next.setSlot(0, this.reader.getPosition());
            next.setSlot(2, loopEnd);
            next.setSlot(3, loopIndex);
            this.pushFrame(next);
            this.executeCommand();

            if (this.interrupted)
            {
                // The flag is cleared so the next advance begins without it set.
                this.interrupted = false;
                this.reader.setPosition(loopStart);
                return;
            }

            if (this.ended)
            {
                return;
            }

            if (this.loopRestart)
            {
                // A new script was loaded, so the next 4-byte read is that script's top-level
                // count. loopIndex becomes -1 and the increment below turns it into 0, restarting
                // the index for the new script.
                this.loopRestart = false;
                loopIndex = -1;
                loopEnd = this.reader.readUnsigned(4);
                this.popFrame();
            }
            else if (this.stopRequested)
            {
                // A stop rewinds everything and pushes a fresh starting frame, so the next advance
                // runs the script from its first command.
                this.stopRequested = false;
                this.setRunning(false);
                return;
            }
            else
            {
                this.popFrame();
            }

            loopIndex++;
        }
    }

    /**
     * Dispatches on a 1-byte opcode: 0 setup, 1 expression, 2 if, 3 while, 4 game call. Any other
     * value consumes only that byte.
     */
    private void executeCommand()
    {
        switch (this.reader.readUnsigned(1))
        {
            case 0:
            {
                this.executeSetup();
                break;
            }
            case 1:
            {
                this.executeEval();
                break;
            }
            case 2:
            {
                this.executeIf();
                break;
            }
            case 3:
            {
                this.executeWhile();
                break;
            }
            case 4:
            {
                this.executeGameCall();
                break;
            }
        }
    }

    /**
     * Setup sub-opcode: 0 allocates a variable table, 1 does nothing, 2 sets or clears paused;
     * other values read nothing more.
     */
    private void executeSetup()
    {
        switch (this.reader.readUnsigned(1))
        {
            case 0:
            {
                this.allocateStorage();
                break;
            }
            case 1:
            {
                this.noOp();
                break;
            }
            case 2:
            {
                this.setPaused();
                break;
            }
        }
    }

    /**
     * Evaluates one expression and discards its result, so only the assignments it performs have
     * any effect.
     */
    private void executeEval()
    {
        this.evalExpression();
    }

    /**
     * Reads the branch count and runs executeBranch. The interrupted flag seen on entry is saved
     * and restored afterwards, unless this if was itself interrupted.
     */
    private void executeIf()
    {
        int count = this.reader.readUnsigned(1);
        int start = this.reader.getPosition();
        boolean reenter = this.interrupted;

        do
        {
            this.interrupted = false;
            this.executeBranch(count);

            if (this.ended)
            {
                break;
            }

            if (this.interrupted)
            {
                // In threaded mode an interrupt rewinds to just after the count byte and re-runs
                // the whole if, re-reading the offset table and re-testing every condition until
                // no interrupt occurs. In stepwise mode the flag stays set for runFrames.
                if (this.isRunning())
                {
                    this.reader.setPosition(start);
                }
                else
                {
                    break;
                }
            }
        }
        while (this.interrupted);

        if (!this.interrupted)
        {
            this.interrupted = reenter;
        }
    }

    /**
     * Reads count pairs of 4-byte (start, length) values giving each branch's absolute span, then
     * tests the branches in order. Each branch is an op byte, a condition-count byte, its
     * conditions and then its body block. All conditions must be evaluated before the body can be
     * read from the stream. op 0 tests a single expression; ops 1 and 2 test cap expressions.
     */
    private void executeBranch(int count)
    {
        int selected = 0;
        int[] starts = new int[count];
        int[] lengths = new int[count];
        int index = 0;

        while (index < count)
        {
            starts[index] = this.reader.readUnsigned(4);
            lengths[index] = this.reader.readUnsigned(4);
            index++;
        }

        index = 0;

        while (index < count)
        {
            int op = this.reader.readUnsigned(1);
            int cap = this.reader.readUnsigned(1);
            int matches = 0;

            switch (op)
            {
                // fallback branch, taken only when it is the last one
                case -1:
                {
                    if (index == count - 1)
                    {
                        this.runCommands();
                        selected = 1;
                    }
                    break;
                }
                case 0:
                {
                    if (this.evalExpression() > 0)
                    {
                        this.runCommands();
                        selected = 1;
                    }
                    break;
                }
                // any of the conditions holds
                case 1:
                {
                    int counter = 0;

                    while (counter < cap)
                    {
                        // Results are summed, so the test holds when the sum is positive:
                        // condition results 0 and 1 give 1 and the body runs.
                        matches += this.evalExpression();
                        counter++;
                    }

                    if (matches > 0)
                    {
                        this.runCommands();
                        selected = 1;
                    }
                    break;
                }
                // all of the conditions hold
                case 2:
                {
                    int counter = 0;

                    while (counter < cap)
                    {
                        // The sum must equal cap, which relies on each condition yielding 1 or 0.
                        // With cap 3 and results 1, 1, 0 the sum is 2 and the body is skipped.
                        matches += this.evalExpression();
                        counter++;
                    }

                    if (matches == cap)
                    {
                        this.runCommands();
                        selected = 1;
                    }
                    break;
                }
            }

            // On any unwinding flag the reader is left where the body stopped; executeIf or
            // runFrames decides how to resume.
            if (this.interrupted || this.ended || this.loopRestart)
            {
                return;
            }

            // A taken branch jumps past the last branch, skipping the rest. With starts {100, 140}
            // and lengths {40, 30}, running the first branch leaves the reader at 170, while
            // skipping it leaves the reader at 140, where the next branch's op byte is read.
            if (selected != 0)
            {
                int end = starts[count - 1] + lengths[count - 1];
                this.reader.setPosition(end);
                return;
            }

            int end = starts[index] + lengths[index];
            this.reader.setPosition(end);
            index++;
        }
    }

    /**
     * Reads the absolute condition position, the total length, the op and the condition count
     * once. Each pass seeks back to the condition, re-evaluates it and runs the body when it
     * holds, using the same single, any and all tests as executeBranch. An op outside 0..2 never
     * runs the body.
     */
    private void executeWhile()
    {
        boolean loop = false;
        int conditionStart = this.reader.readUnsigned(4);
        int length = this.reader.readUnsigned(4);
        int op = this.reader.readUnsigned(1);
        int cap = this.reader.readUnsigned(1);

        do
        {
            int matches = 0;
            loop = false;
            this.reader.setPosition(conditionStart);

            switch (op)
            {
                case 0:
                {
                    if (this.evalExpression() > 0)
                    {
                        this.runCommands();
                        loop = true;
                    }
                    break;
                }
                case 1:
                {
                    int index = 0;

                    while (index < cap)
                    {
                        matches += this.evalExpression();
                        index++;
                    }

                    if (matches > 0)
                    {
                        this.runCommands();
                        loop = true;
                    }
                    break;
                }
                case 2:
                {
                    int index = 0;

                    while (index < cap)
                    {
                        matches += this.evalExpression();
                        index++;
                    }

                    if (matches == cap)
                    {
                        this.runCommands();
                        loop = true;
                    }
                    break;
                }
            }
        }
        while (loop && !this.ended && !this.loopRestart && !this.interrupted);

        // After the loop the reader jumps to conditionStart + length, the end of the while. After
        // a script reload the position belongs to the new reader and is left alone.
        if (!this.loopRestart)
        {
            this.reader.setPosition(conditionStart + length);
        }
    }

    private void executeGameCall()
    {
        this.readGameCall();
    }

    /**
     * A kind byte of 0..3 picks the int, string, image or actor table, followed by a 2-byte
     * capacity. A table that already exists keeps its contents and its old size, so repeating the
     * setup after a restart clears no variables.
     */
    private void allocateStorage()
    {
        int kind = this.reader.readUnsigned(1);
        int capacity = this.reader.readUnsigned(2);

        switch (kind)
        {
            case 0:
            {
                if (this.ints == null)
                {
                    this.ints = new int[capacity];
                }
                break;
            }
            case 1:
            {
                if (this.strings == null)
                {
                    this.strings = new String[capacity];
                }
                break;
            }
            case 2:
            {
                if (this.images == null)
                {
                    this.images = new Image[capacity];
                }
                break;
            }
            case 3:
            {
                if (this.actors == null)
                {
                    this.actors = new MapActor[capacity];
                }
                break;
            }
        }
    }

    private void noOp()
    {
    }

    /**
     * Mode byte 0 sets paused, 1 clears it, and any other value leaves it unchanged.
     */
    private void setPaused()
    {
        switch (this.reader.readUnsigned(1))
        {
            case 0:
            {
                this.paused = true;
                break;
            }
            case 1:
            {
                this.paused = false;
                break;
            }
        }
    }

    /**
     * Returns an int for conditions. Tag 0 assigns a string and yields 0, tag 1 yields an
     * arithmetic result, tag 2 runs a variable assignment and yields 0, and tag 3 yields 1 or 0
     * from a comparison. Any other tag yields 0 without reading further.
     */
    private int evalExpression()
    {
        switch (this.reader.readUnsigned(1))
        {
            case -1:
            {
                return 1;
            }
            case 0:
            {
                // The target slot comes from readValue, so a string-kind variable reference
                // supplies the slot number rather than contents; the string table must already be
                // allocated.
                int index = this.readValue();
                String text = this.readString();
                this.strings[index] = text;
                return 0;
            }
            case 1:
            {
                // Reads count values and then count - 1 operator bytes; count must be at least 1
                // for the operator array to be created.
                int count = this.reader.readUnsigned(1);
                int[] values = new int[count];
                int[] ops = new int[count - 1];
                int index = 0;

                while (index < count)
                {
                    values[index] = this.readValue();
                    index++;
                }

                index = 0;

                while (index < count - 1)
                {
                    ops[index] = this.reader.readUnsigned(1);
                    index++;
                }

                return this.computeArithmetic(values, ops);
            }
            case 2:
            {
                this.executeVariableOp(this.reader.readUnsigned(1));
                return 0;
            }
            case 3:
            {
                // Both operands are read before the op is checked, so an op outside 0..5 still
                // consumes the whole comparison and yields 0.
                int lhs = this.readValue();
                int op = this.reader.readUnsigned(1);
                int rhs = this.readValue();

                switch (op)
                {
                    case 0:
                    {
                        return lhs > rhs ? 1 : 0;
                    }
                    case 1:
                    {
                        return lhs < rhs ? 1 : 0;
                    }
                    case 2:
                    {
                        return lhs >= rhs ? 1 : 0;
                    }
                    case 3:
                    {
                        return lhs <= rhs ? 1 : 0;
                    }
                    case 4:
                    {
                        return lhs == rhs ? 1 : 0;
                    }
                    case 5:
                    {
                        return lhs != rhs ? 1 : 0;
                    }
                }

                return 0;
            }
        }

        return 0;
    }

    /**
     * Tag 0 is a 4-byte literal. Tag 2 is a variable: kind 0 returns the int slot's contents,
     * kinds 1..3 return the 2-byte slot number itself, and any other kind returns 0 without
     * reading a slot. Any other tag returns -1 and reads nothing more.
     */
    private int readValue()
    {
        int value = 0;

        switch (this.reader.readUnsigned(1))
        {
            case 0:
            {
                return this.reader.readUnsigned(4);
            }
            case 2:
            {
                switch (this.reader.readUnsigned(1))
                {
                    case 0:
                    {
                        int index = this.reader.readUnsigned(2);
                        // The int table must have been allocated by a setup command before any int
                        // variable is read.
                        value = this.ints[index];
                        return value;
                    }
                    case 1:
                    case 2:
                    case 3:
                    {
                        value = this.reader.readUnsigned(2);
                        return value;
                    }
                }

                return value;
            }
        }

        return -1;
    }

    /**
     * Only tag 1 carries text; any other tag yields null and reads no further bytes.
     */
    private String readString()
    {
        String text = null;

        switch (this.reader.readUnsigned(1))
        {
            case 1:
            {
                text = this.reader.readString();
                break;
            }
        }

        return text;
    }

    /**
     * Folds strictly left to right with no precedence: values {2, 3, 4} and ops {10, 12} give (2 +
     * 3) * 4 = 20. Codes 10..14 are +, -, *, / and %. An unknown code neither changes the result
     * nor consumes a value, so later operators pair with the value it skipped. Division and
     * remainder truncate toward zero, and a zero divisor throws ArithmeticException.
     */
    private int computeArithmetic(int[] values, int[] ops)
    {
        int result = 0;
        int pos = 0;
        int length = ops.length;
        result = values[pos++];

        int index = 0;

        while (index < length)
        {
            switch (ops[index])
            {
                case 10:
                {
                    result += values[pos++];
                    break;
                }
                case 11:
                {
                    result -= values[pos++];
                    break;
                }
                case 12:
                {
                    result *= values[pos++];
                    break;
                }
                case 13:
                {
                    result /= values[pos++];
                    break;
                }
                case 14:
                {
                    result %= values[pos++];
                    break;
                }
            }

            index++;
        }

        return result;
    }

    /**
     * Mode 1 assigns a string slot and mode 2 performs a typed assignment; other modes read
     * nothing more.
     */
    private void executeVariableOp(int mode)
    {
        switch (mode)
        {
            case 1:
            {
                this.executeStringAssign();
                break;
            }
            case 2:
            {
                this.executeAssignment();
                break;
            }
        }
    }

    /**
     * Reads the target string slot and skips one byte. Source tag 0 reads a 4-byte literal and
     * clears the slot only when that literal is 0. Tag 2 with sub-tag 1 copies another string
     * slot. Any other tag reads no further bytes.
     */
    private void executeStringAssign()
    {
        int index = this.reader.readUnsigned(2);
        this.reader.readUnsigned(1);

        switch (this.reader.readUnsigned(1))
        {
            case 0:
            {
                if (this.reader.readUnsigned(4) == 0)
                {
                    this.strings[index] = null;
                }
                break;
            }
            case 2:
            {
                switch (this.reader.readUnsigned(1))
                {
                    case 1:
                    {
                        int sourceIndex = this.reader.readUnsigned(2);
                        this.strings[index] = this.strings[sourceIndex];
                    }
                }
            }
        }
    }

    /**
     * Reads a kind, a target slot and a count byte. For kind 0 the count is the number of
     * operands: 3 reads three values and two operator bytes, which computeArithmetic folds into
     * the int slot. For kinds 1..3, source tag 0 clears the string, image or actor slot, and tag 2
     * makes it refer to the same object as another slot of that table.
     */
    private void executeAssignment()
    {
        int kind = this.reader.readUnsigned(1);
        int index = this.reader.readUnsigned(2);
        int op = this.reader.readUnsigned(1);

        switch (kind)
        {
            case 0:
            {
                int[] values = new int[op];
                int[] ops = new int[op - 1];
                int pos = 0;

                while (pos < op)
                {
                    values[pos] = this.readValue();
                    pos++;
                }

                pos = 0;

                while (pos < op - 1)
                {
                    ops[pos] = this.reader.readUnsigned(1);
                    pos++;
                }

                int result = this.computeArithmetic(values, ops);
                this.ints[index] = result;
                break;
            }
            case 1:
            {
                switch (this.reader.readUnsigned(1))
                {
                    case 0:
                    {
                        // The 4-byte literal is read only to keep the stream in step, and its
                        // value is ignored.
                        this.reader.readUnsigned(4);
                        this.strings[index] = null;
                        break;
                    }
                    case 2:
                    {
                        this.reader.readUnsigned(1);
                        int sourceIndex = this.reader.readUnsigned(2);
                        this.strings[index] = this.strings[sourceIndex];
                        break;
                    }
                }
                break;
            }
            case 2:
            {
                switch (this.reader.readUnsigned(1))
                {
                    case 0:
                    {
                        this.reader.readUnsigned(4);
                        this.images[index] = null;
                        break;
                    }
                    case 2:
                    {
                        this.reader.readUnsigned(1);
                        int sourceIndex = this.reader.readUnsigned(2);
                        this.images[index] = this.images[sourceIndex];
                        break;
                    }
                }
                break;
            }
            case 3:
            {
                switch (this.reader.readUnsigned(1))
                {
                    case 0:
                    {
                        this.reader.readUnsigned(4);
                        this.actors[index] = null;
                        break;
                    }
                    case 2:
                    {
                        this.reader.readUnsigned(1);
                        int sourceIndex = this.reader.readUnsigned(2);
                        this.actors[index] = this.actors[sourceIndex];
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads a 2-byte call code and a 1-byte argument count, then packs the arguments for the
     * resolve helpers. types holds each argument's tag, ints holds the int-producing arguments in
     * order with two entries for each variable reference, and strings holds the literal strings.
     * ints is sized argCount * 2 because no argument takes more than two entries.
     */
    private void readGameCall()
    {
        int code = this.reader.readUnsigned(2);
        int argCount = this.reader.readUnsigned(1);
        int[] ints = new int[argCount * 2];
        String[] strings = new String[argCount];
        int[] types = new int[argCount];
        int intPos = 0;
        int strPos = 0;
        int typePos = 0;
        int i = 0;

        while (i < argCount)
        {
            int type = this.reader.readUnsigned(1);
            types[typePos++] = type;

            switch (type)
            {
                // variable reference: kind and slot
                case 0:
                {
                    // A leading byte is skipped; the kind byte stored next is later compared with
                    // 0 for int slots and with 1 for string slots.
                    this.reader.readUnsigned(1);
                    ints[intPos++] = this.reader.readUnsigned(1);
                    ints[intPos++] = this.reader.readUnsigned(2);
                    break;
                }
                case 1:
                {
                    strings[strPos++] = this.readString();
                    break;
                }
                case 2:
                {
                    ints[intPos++] = this.readValue();
                    break;
                }
                case 3:
                {
                    // The expression is evaluated while the arguments are read, so any assignment
                    // inside it happens before the call is dispatched.
                    ints[intPos++] = this.evalExpression();
                    break;
                }
            }

            // A tag outside 0..3 is recorded in types but reads no bytes and adds no entries.
            i++;
        }

        this.dispatchGameCall(code, ints, strings, types);
    }

    // the hundreds select the call group, the remainder the call within it
    private void dispatchGameCall(int code, int[] ints, String[] strings, int[] types)
    {
        // Example: code 123 gives group 100 and sub 23, the actor collision test. Codes of 800 and
        // above match no group and do nothing.
        int group = code / 100 * 100;
        int sub = code % 100;

        switch (group)
        {
            case 0:
            {
                this.invokeResourceCall(sub, ints, strings, types);
                break;
            }
            case 100:
            {
                this.invokeActorCall(sub, ints, strings, types);
                break;
            }
            case 200:
            {
                this.invokeSystemCall(sub, ints, strings, types);
                break;
            }
            case 300:
            {
                this.invokeEmptyCall(sub, ints, strings, types);
                break;
            }
            case 400:
            {
                this.invokeInputCall(sub, ints, strings, types);
                break;
            }
            case 500:
            {
                this.invokeUnusedCall(sub, ints, strings, types);
                break;
            }
            case 600:
            {
                this.invokeEffectCall(sub, ints, strings, types);
                break;
            }
            case 700:
            {
                this.invokeControlCall(sub, ints, strings, types);
            }
        }
    }

    /**
     * Calls 0 and 1 load a text or an image by name and number into the string or image slot named
     * by argument 2. That slot comes from resolveLiteralOperand, so a variable reference there
     * names the slot instead of being read. Calls 2 and 3 ignore anything the view returns.
     */
    private void invokeResourceCall(int code, int[] ints, String[] strings, int[] types)
    {
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;

        switch (code)
        {
            case 0:
            {
                String name = this.resolveStringOperand(0, ints, strings, types);
                arg1 = this.resolveIntOperand(1, ints, types);
                int index = this.resolveLiteralOperand(2, ints, types);
                this.strings[index] = this.game.loadText(name, arg1);
                break;
            }
            case 1:
            {
                String name = this.resolveStringOperand(0, ints, strings, types);
                arg1 = this.resolveIntOperand(1, ints, types);
                int index = this.resolveLiteralOperand(2, ints, types);
                this.images[index] = this.game.loadImage(name, arg1);
                break;
            }
            case 2:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.getAnimation(arg1);
                break;
            }
            case 3:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.getSpriteSet(arg1);
                break;
            }
            case 4:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.onSelect(arg1, arg2);
                break;
            }
            case 40:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.isSoundEnabled() ? 1 : 0;
                // The flag is stored first. Only when it is 1 and GameScene.pendingScene is not -1
                // does the view switch to that scene. pendingScene is then reset to -1 and
                // GameScene.paused is set, so later checks do nothing until pendingScene is set
                // again.
                if ((this.ints[index] == 1) && (GameScene.pendingScene != -1)) {
                	this.game.onPageChange(GameScene.pendingScene);
                	GameScene.pendingScene = -1;
                	GameScene.paused = true;
                }
            }
        }
    }

    /**
     * Query calls 12, 13, 15, 23, 24, 28, 37, 38, 40 and 41 write their answer into the int slot
     * named by their last argument, storing true as 1 and false as 0. Call 0 stores the view's
     * actor into an actor slot. Other codes forward their resolved arguments to the view.
     */
    private void invokeActorCall(int code, int[] ints, String[] strings, int[] types)
    {
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;

        switch (code)
        {
            case 0:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                int index = this.resolveLiteralOperand(1, ints, types);
                this.actors[index] = this.game.getActor(arg1);
                break;
            }
            case 3:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.performAction(arg1, arg2);
                break;
            }
            case 4:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.setActorState(arg1, arg2, arg3);
                break;
            }
            case 7:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.setActorPosition(arg1, arg2, arg3);
                break;
            }
            case 8:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.resetActor(arg1);
                break;
            }
            case 9:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                String name = this.resolveStringOperand(1, ints, strings, types);
                arg2 = this.resolveIntOperand(2, ints, types);
                arg3 = this.resolveIntOperand(3, ints, types);
                this.game.showDialog(arg1, name, arg2, arg3);
                break;
            }
            case 12:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                int index = this.resolveLiteralOperand(1, ints, types);
                this.ints[index] = this.game.getActorX(arg1);
                break;
            }
            case 13:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                int index = this.resolveLiteralOperand(1, ints, types);
                this.ints[index] = this.game.getActorY(arg1);
                break;
            }
            case 15:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                int index = this.resolveLiteralOperand(1, ints, types);
                this.ints[index] = this.game.getDefaultValue(arg1);
                break;
            }
            case 20:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.focusActor(arg1);
                break;
            }
            case 21:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.showActor(arg1);
                break;
            }
            case 22:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.hideActor(arg1);
                break;
            }
            case 23:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                int index = this.resolveLiteralOperand(2, ints, types);
                this.ints[index] = this.game.collidesWith(arg1, arg2) ? 1 : 0;
                break;
            }
            case 24:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.isBusy() ? 1 : 0;
                break;
            }
            case 25:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.setActorVelocity(arg1, arg2, arg3);
                break;
            }
            case 26:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.setActorEnabled(arg1, arg2);
                break;
            }
            case 27:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.moveActorBy(arg1, arg2, arg3);
                break;
            }
            case 28:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                int index = this.resolveLiteralOperand(1, ints, types);
                this.ints[index] = this.game.isActorReady(arg1) ? 1 : 0;
                break;
            }
            case 29:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.selectActor(arg1, arg2);
                break;
            }
            case 30:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.moveActorTo(arg1, arg2, arg3);
                break;
            }
            case 31:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.copyActorPosition(arg1, arg2);
                break;
            }
            case 32:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                int arg5 = this.resolveIntOperand(4, ints, types);
                this.game.spawnActor(arg1, arg2, arg3, arg4, arg5);
                break;
            }
            case 33:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                int arg5 = this.resolveIntOperand(4, ints, types);
                this.game.spawnActorAt(arg1, arg2, arg3, arg4, arg5);
                break;
            }
            case 34:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.setActorTarget(arg1, arg2, arg3, arg4);
                break;
            }
            case 35:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.playActorAnim(arg1, arg2, arg3, arg4);
                break;
            }
            case 37:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                int index = this.resolveLiteralOperand(1, ints, types);
                this.ints[index] = this.game.isActorDead(arg1) ? 1 : 0;
                break;
            }
            case 38:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.isSkippable() ? 1 : 0;
                break;
            }
            case 39:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                int arg5 = this.resolveIntOperand(4, ints, types);
                this.game.executeCommand(arg1, arg2, arg3, arg4, arg5);
                break;
            }
            case 40:
            {
                // Performs the same sound check and pending-scene switch as resource call 40.
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.isSoundEnabled() ? 1 : 0;
                if ((this.ints[index] == 1) && (GameScene.pendingScene != -1)) {
                	this.game.onPageChange(GameScene.pendingScene);
                	GameScene.pendingScene = -1;
                	GameScene.paused = true;
                }
                break;
            }
            case 41:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.canContinue() ? 1 : 0;
            }
        }
    }

    /**
     * Calls 8..11, 14, 21 and 25 store a result in the int slot named by argument 0. Call 37
     * behaves as call 30 with its first argument fixed to 0. The remaining calls forward resolved
     * ints or strings to the view.
     */
    private void invokeSystemCall(int code, int[] ints, String[] strings, int[] types)
    {
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;

        switch (code)
        {
            case 4:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.setMapTile(arg1, arg2, arg3);
                break;
            }
            case 8:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.getCameraX();
                break;
            }
            case 9:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.getCameraY();
                break;
            }
            case 10:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.getCameraWidth();
                break;
            }
            case 11:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.getCameraHeight();
                break;
            }
            case 12:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.centerOnTile(arg1, arg2, arg3);
                break;
            }
            case 13:
            {
                this.game.restoreState();
                break;
            }
            case 14:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.isReady() ? 1 : 0;
                break;
            }
            case 15:
            {
                this.game.onShow();
                break;
            }
            case 16:
            {
                this.game.onPause();
                break;
            }
            case 17:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.onEffect(arg1);
                break;
            }
            case 18:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.onSceneEvent(arg1, arg2);
                break;
            }
            case 19:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                int arg5 = this.resolveIntOperand(4, ints, types);
                this.game.startMenu(arg1, arg2, arg3, arg4, arg5);
                break;
            }
            case 20:
            {
                String first = this.resolveStringOperand(0, ints, strings, types);
                String second = this.resolveStringOperand(1, ints, strings, types);
                String third = this.resolveStringOperand(2, ints, strings, types);
                this.game.addChoice(first, second, third);
                break;
            }
            case 21:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.getCurrentTurn();
                break;
            }
            case 22:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.onStageEnd(arg1);
                break;
            }
            case 23:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.handleItemCode(arg1, arg2);
                break;
            }
            case 24:
            {
                this.game.updateScene();
                break;
            }
            case 25:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.isFinished() ? 1 : 0;
                break;
            }
            case 26:
            {
                this.game.refresh();
                break;
            }
            case 27:
            {
                this.game.flushState();
                break;
            }
            case 29:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.handleRewardCommand(arg1, arg2, arg3);
                break;
            }
            case 30:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.handleGameCommand(arg1, arg2, arg3);
                break;
            }
            case 31:
            {
                String path = this.resolveStringOperand(0, ints, strings, types);
                this.game.showMessage(path);
                break;
            }
            case 32:
            {
                this.game.onReset();
                break;
            }
            case 33:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.onTick(arg1);
                break;
            }
            case 34:
            {
                this.game.onExit();
                break;
            }
            case 35:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                String name = this.resolveStringOperand(1, ints, strings, types);
                arg2 = this.resolveIntOperand(2, ints, types);
                arg3 = this.resolveIntOperand(3, ints, types);
                this.game.onTextEvent(arg1, name, arg2, arg3);
                break;
            }
            case 37:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.handleGameCommand(0, arg1, arg2);
                break;
            }
            case 38:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                this.game.onEventA(arg1, arg2);
                break;
            }
            case 39:
            {
                this.game.onEventB();
                break;
            }
            case 40:
            {
                this.game.onEventC();
                break;
            }
            case 41:
            {
                this.game.onEventD();
                break;
            }
            case 42:
            {
                arg1 = this.resolveIntOperand(1, ints, types);
                this.game.onEventE(arg1);
                break;
            }
            case 45:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.onEventF(arg1, arg2, arg3, arg4);
            }
        }
    }

    /**
     * Group 300 calls have their arguments read, including any expression side effects, and
     * otherwise do nothing.
     */
    private void invokeEmptyCall(int code, int[] ints, String[] strings, int[] types)
    {
    }

    /**
     * Call 0 stores the view's keyToAction result in the int slot named by argument 0; calls 1..4
     * forward to the view.
     */
    private void invokeInputCall(int code, int[] ints, String[] strings, int[] types)
    {
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;

        switch (code)
        {
            case 0:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                this.ints[index] = this.game.keyToAction();
                break;
            }
            case 1:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.onSkip(arg1);
                break;
            }
            case 2:
            {
                this.game.onDispose();
                break;
            }
            case 3:
            {
                this.game.onInit();
                break;
            }
            case 4:
            {
                this.game.onEnd();
            }
        }
    }

    /**
     * Group 500 calls, like group 300, only have their arguments read.
     */
    private void invokeUnusedCall(int code, int[] ints, String[] strings, int[] types)
    {
    }

    /**
     * Drawing calls forwarded to the view. Call 6 passes the image held in the slot named by
     * argument 0, and call 7 takes its text from argument 0.
     */
    private void invokeEffectCall(int code, int[] ints, String[] strings, int[] types)
    {
        int arg1 = 0;
        int arg2 = 0;
        int arg3 = 0;

        switch (code)
        {
            case 0:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                this.game.setColor(arg1, arg2, arg3);
                break;
            }
            case 1:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.setClip(arg1, arg2, arg3, arg4);
                break;
            }
            case 2:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.drawLine(arg1, arg2, arg3, arg4);
                break;
            }
            case 3:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.drawRect(arg1, arg2, arg3, arg4);
                break;
            }
            case 4:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                this.game.fillRect(arg1, arg2, arg3, arg4);
                break;
            }
            case 5:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                arg2 = this.resolveIntOperand(1, ints, types);
                arg3 = this.resolveIntOperand(2, ints, types);
                int arg4 = this.resolveIntOperand(3, ints, types);
                int arg5 = this.resolveIntOperand(4, ints, types);
                int arg6 = this.resolveIntOperand(5, ints, types);
                this.game.drawRoundRect(arg1, arg2, arg3, arg4, arg5, arg6);
                break;
            }
            case 6:
            {
                int index = this.resolveLiteralOperand(0, ints, types);
                arg1 = this.resolveIntOperand(1, ints, types);
                arg2 = this.resolveIntOperand(2, ints, types);
                arg3 = this.resolveIntOperand(3, ints, types);
                this.game.drawImage(this.images[index], arg1, arg2, arg3);
                break;
            }
            case 7:
            {
                String name = this.resolveStringOperand(0, ints, strings, types);
                arg1 = this.resolveIntOperand(1, ints, types);
                arg2 = this.resolveIntOperand(2, ints, types);
                arg3 = this.resolveIntOperand(3, ints, types);
                this.game.drawString(name, arg1, arg2, arg3);
            }
        }
    }

    // walks the arguments up to the given one; variable references read the int slots
    private int resolveIntOperand(int index, int[] ints, int[] types)
    {
        // The walk is needed because ints is packed. For argument types {0, 1, 2}, holding a
        // reference to int slot 5, a literal string and the value 7, ints is {0, 5, 7}. Index 2
        // passes two entries for the reference and none for the string, then returns 7. Only
        // int-kind references, values and expressions set the result, so any other argument at
        // index returns an earlier argument's value or 0.
        int pos = 0;
        int result = 0;

        int current = 0;

        while (current <= index)
        {
            switch (types[current])
            {
                case 0:
                {
                    if (ints[pos] == 0)
                    {
                        result = this.ints[ints[pos + 1]];
                    }
                    pos += 2;
                    break;
                }
                case 2:
                {
                    result = ints[pos++];
                    break;
                }
                case 3:
                {
                    result = ints[pos++];
                }
            }

            current++;
        }

        return result;
    }

    // like resolveIntOperand, but a variable reference yields its slot number
    private int resolveLiteralOperand(int index, int[] ints, int[] types)
    {
        int pos = 0;
        int result = 0;

        int current = 0;

        while (current <= index)
        {
            switch (types[current])
            {
                case 0:
                {
                    // In the example above, index 0 returns 5, the slot number itself, which
                    // callers use as the destination of a stored result.
                    result = ints[pos + 1];
                    pos += 2;
                    break;
                }
                case 2:
                {
                    result = ints[pos++];
                    break;
                }
                case 3:
                {
                    result = ints[pos++];
                }
            }

            current++;
        }

        return result;
    }

    /**
     * Walks like the int helpers while also counting literal strings. A string-kind reference
     * reads the string table, a literal takes the next entry of strings, and values and
     * expressions skip their single int entry. In the example above, index 1 returns the literal
     * string.
     */
    private String resolveStringOperand(int index, int[] ints, String[] strings, int[] types)
    {
        int pos = 0;
        int strPos = 0;
        String result = null;

        int current = 0;

        while (current <= index)
        {
            switch (types[current])
            {
                case 0:
                {
                    if (ints[pos] == 1)
                    {
                        result = this.strings[ints[pos + 1]];
                    }
                    pos += 2;
                    break;
                }
                case 1:
                {
                    result = strings[strPos++];
                    break;
                }
                case 2:
                case 3:
                {
                    pos++;
                }
            }

            current++;
        }

        return result;
    }

    /**
     * Thread body: runs the top-level block once and returns as soon as an interrupt, end or
     * reload reaches it. A reload is not continued here, and running is not cleared when the
     * thread returns.
     */
    public void run()
    {
        this.runCommands();
    }

    /**
     * One stepwise step through runFrames; does nothing when no frame is saved.
     */
    public void advance()
    {
        this.runFrames();
    }

    private void pushFrame(SlotArray frame)
    {
        this.frames.push(frame);
    }

    private SlotArray popFrame()
    {
        return (SlotArray) this.frames.pop();
    }

    private boolean isStackEmpty()
    {
        return this.frames.isEmpty();
    }

    private SlotArray newFrame(int size)
    {
        return new SlotArray(size);
    }

    
    /**
     * Calls 2..5 only set flags for the block, branch and loop methods to act on: 2 requests a
     * stop, 3 ends the script, 4 loads another script and 5 interrupts. Call 6 forwards a page
     * change to the view.
     */
    private void invokeControlCall(int code, int[] ints, String[] strings, int[] types)
    {
        int arg1 = 0;

        switch (code)
        {
            case 2:
            {
                this.requestStop();
                break;
            }
            case 3:
            {
                this.ended = true;
                break;
            }
            case 4:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                // The old reader is dropped before the load is tried, so if load returns false or
                // throws, execution continues on the new reader without loopRestart. Only a
                // successful load sets the flag.
                this.reader = null;
                this.reader = new ScriptReader();
                
                try {
					if (this.reader.load(GameData.scriptData, arg1)) {
					this.loopRestart = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                break;
            }
            case 5:
            {
                // In stepwise mode the next advance re-runs the top-level command that contained
                // this call, so a guarding condition decides whether execution gets past it.
                this.interrupted = true;
                break;
            }
            case 6:
            {
                arg1 = this.resolveIntOperand(0, ints, types);
                this.game.onPageChange(arg1);
            }
        }
    }
}
