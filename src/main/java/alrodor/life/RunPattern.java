/*
 * Stores a Life pattern on a fixed square field of SIDE by SIDE cells as a run-length encoded list
 * of bricks, where each brick is one int whose bits 4-27 hold 12 columns by 2 rows of cells (bit 4
 * + 2·column + row). WriteStream encodes the runs of empty bricks and the ReadStream family
 * decodes them, and every operation pairs one or two read streams with a write stream and merges
 * them word by word, skipping shared empty runs in one step. A pattern is in one of two vertical
 * phases: in the jogged phase each brick holds the lower row of one unjogged brick row and the
 * upper row of the next, stored one column further right. Generations are computed from windows
 * that straddle two brick rows, so next() and smudge() always return the other phase, and the
 * binary operations first bring the second operand into this pattern's phase. Lookup tables built
 * once at class load do the cell arithmetic for generations, smudging and bounding boxes.
 */
package alrodor.life;

import java.util.Arrays;

public class RunPattern extends LifePattern {
    /*
     * Drawing constants.
     */

    private static final int SIDE         = 12 * 18918;
    /**
     * Twelve cells per brick, so each brick row of the field holds SIDE / 12 words.
     */
    private static final int WIDTHINBRICKS    = SIDE / 12;
    /**
     * Two cell rows per brick, so HEIGHTINBRICKS brick rows make the field SIDE cells tall, as
     * tall as it is wide.
     */
    private static final int HEIGHTINBRICKS   = 6 * 18918;
    /**
     * Number of brick words in the whole field; a buffer encodes exactly this many words once its
     * empty runs are counted, and every operation here keeps that total.
     */
    private static final int TOTALCOUNT   = WIDTHINBRICKS * HEIGHTINBRICKS;


    /*
     * Table dimension constants.
     */

    private static final int TABLEBITS = 16;
    /**
     * A main-table index takes LOOKUPBITS from the upper brick (the HIMASK byte) and LOOKUPBITS
     * from the lower brick (the LOMASK byte), four columns by two rows from each.
     */
    private static final int LOOKUPBITS = 8;
    private static final int TABLESIZE = 1 << TABLEBITS;
    private static final int LOMASK = (1 << LOOKUPBITS) - 1;
    private static final int HIMASK = LOMASK << LOOKUPBITS;

    /*
     * Simple class for storing write data.
     */

    private static class WriteStream {
        /**
         * Layout: a header word in slot 0, then the nonzero brick words. A word with bit 30 set is
         * followed by the length of the empty run after it, and the final word carries both top
         * bits and is followed by its run and a 0 terminator.
         */
        protected int[] buffer;
        protected int ptr = 0;
        /**
         * Length of the pending run of empty words; it is written only when a nonzero word or
         * closeBuffer follows.
         */
        protected int count = 0;

        /**
         * Starts at twice the source buffer's length, at least 128 ints, and puts the header in
         * slot 0 so that a leading empty run can be flagged on it like any other word.
         */
        WriteStream(int length) {
            buffer = new int[Math.max(128, 2 * length)];
            buffer[ptr++] = 0;
        }

        /**
         * Writes only ever happen at ptr, at most one past the end, so a single doubling is enough
         * to make room.
         */
        private void put(int i, int n) {
            if (i >= buffer.length)
                buffer = Arrays.copyOf(buffer, 2 * buffer.length);
            buffer[i] = n;
        }

        /**
         * Zero words only lengthen the pending run. A nonzero word first flushes that run by
         * flagging the previous word (or the header) and writing the count. Example: append(0),
         * append(0), append(w) on a new stream gives header|1<<30, 2, w.
         */
        void append(int word) {
            if (word == 0)
                count++;
            else {
                if (count != 0) {
                    buffer[ptr - 1] |= 1 << 30;
                    put(ptr++, count);
                }
                put(ptr++, word);
                count = 0;
            }
        }

        /**
         * Adds n empty words without writing anything; n may be negative, which translate uses to
         * shift the sequence and later give the words back.
         */
        void skip(int n) {
            count += n;
        }
        
        /**
         * Flags the last written word as final, writes the trailing run even when it is 0, adds
         * the 0 terminator that ReadStream.atEnd looks for, and trims the array to size.
         */
        int[] closeBuffer() {
            buffer[ptr - 1] |= 3 << 30;
            put(ptr++, count);
            put(ptr++, 0);
            return Arrays.copyOf(buffer, ptr);
        }
    }

    /*
     * Lookup table to convert word to bounding box.
     */

    private static final Box[] boxTable = buildBoxes();

    /**
     * For every nonzero 12-bit half-brick mask (6 columns by 2 rows, bit 2·x + y), finds the
     * smallest box around its cells, with right and bottom exclusive. Example: mask 0b1001 holds
     * cells (0,0) and (1,1), so the box is (0, 0, 2, 2). Index 0 stays null, and callers test mask
     * != 0 first.
     */
    private static Box[] buildBoxes() {
        Box[] result = new Box[1 << 12];
        for (int word = 1; word < (1 << 12); word++) {
            // The start values lie outside the 0..6 range, so the first set bit fixes all four
            // bounds.
            int left = 100;
            int top = 100;
            int right = -100;
            int bottom = -100;
            for (int y = 0; y < 2; y++) {
                for (int x = 0; x < 6; x++) {
                    if ((word & (1 << (x + x + y))) != 0) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x + 1);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
            result[word] = new Box(left, top, right, bottom);
        }
        return result;
    }

    /*
     * Lookup tables to emulate life calculation.
     */

    private static final int[] genTable = buildGenTable();
    /**
     * The top and bottom variants serve a brick whose partner brick row is inside an empty run, so
     * they look up 16 bits of one brick alone.
     */
    private static final int[] genTopTable = buildGenTopTable();
    private static final int[] genBottomTable = buildGenBottomTable();

    /**
     * The smudge tables set a cell when any cell of its 3-by-3 neighbourhood is live, which
     * dilates the pattern by one cell in the same opposite-phase layout.
     */
    private static final int[] smudgeTable = buildSmudgeTable();
    private static final int[] smudgeTopTable = buildSmudgeTopTable();
    private static final int[] smudgeBottomTable = buildSmudgeBottomTable();
    

    /**
     * Bundles the three lookups so that next(Tables) can run either the Life rule or the smudge
     * with the same streaming code.
     */
    private static class Tables {
        public final int[] main;
        public final int[] top;
        public final int[] bottom;

        public Tables(int[] main, int[] top, int[] bottom) {
            this.main = main;
            this.top = top;
            this.bottom = bottom;
        }
    }

    private static final Tables genTables = new Tables(genTable, genTopTable, genBottomTable);
    private static final Tables smudgeTables = new Tables(smudgeTable,
            smudgeTopTable, smudgeBottomTable);


    /**
     * Index i is a 4-by-4 cell window. Rows 0 and 1 are columns 0-3 of the upper brick in bits
     * 8-15 (8 + 2x + y), and rows 2 and 3 are the same columns of the lower brick in bits 0-7. The
     * result is the next state of the centre 2-by-2 cells at bit 2·(xr-1) + (yr-1), which is one
     * column pair of an opposite-phase brick.
     */
    private static int[] buildGenTable() {
        int[] result = new int[TABLESIZE];

        for (int i = 0; i < TABLESIZE; i++) {
            int nr = 0;
            int mr = 1;
            for (int xr = 1; xr <= 2; xr++) {
                for (int yr = 1; yr <= 2; yr++) {
                    int t = 0;
                    int c = 0;
                    for (int y = yr - 1; y <= yr + 1; y++) {
                        for (int x = xr - 1; x <= xr + 1; x++) {
                            int xBit = x << 1;
                            // Window rows 0 and 1 come from the high byte, rows 2 and 3 from the
                            // low byte.
                            int yBit = y < 2 ? y + 8 : y - 2;
                            int b = (i >> (xBit + yBit)) & 1;
                            if (x == xr && y == yr)
                                c = b;
                            t += b;
                        }
                    }
                    // t includes the centre cell, so t == 3 covers a birth or survival with two
                    // neighbours, and t == 4 with a live centre covers survival with three.
                    if (t == 3 || (t == 4 && c != 0))
                        nr |= mr;
                    // The output bits run column by column, matching the brick layout of bit 2·x +
                    // y.
                    mr <<= 1;
                }
            }
            result[i] = nr;
        }

        return result;
    }

    /**
     * Index is 16 bits of one upper brick, 8 columns by 2 rows at bit 2x + y, with the brick row
     * below taken as empty. The 12 result bits give the 6 centre columns in window rows 1 and 2,
     * and row 2 can only gain cells by birth.
     */
    private static int[] buildGenTopTable() {
        int[] result = new int[TABLESIZE];

        for (int i = 0; i < TABLESIZE; i++) {
            int nr = 0;
            int mr = 1;
            for (int xr = 1; xr <= 6; xr++)
                for (int yr = 1; yr <= 2; yr++) {
                    int t = 0;
                    int c = 0;
                    for (int y = yr - 1; y <= yr + 1; y++)
                        for (int x = xr - 1; x <= xr + 1; x++) {
                            // Row 2 lies in the empty brick row below.
                            int b = y < 2 ? (i >> (x + x + y)) & 1 : 0;
                            if (x == xr && y == yr)
                                c = b;
                            t += b;
                        }
                    if (t == 3 || (t == 4 && c != 0))
                        nr |= mr;
                    mr <<= 1;
                }
            result[i] = nr;
        }
        return result;
    }


    /**
     * Mirror of the top table: the 16 bits are window rows 2 and 3 from the lower brick (bit 2x +
     * y - 2), and rows 0 and 1 are empty.
     */
    private static int[] buildGenBottomTable() {
        int[] result = new int[TABLESIZE];

        for (int i = 0; i < TABLESIZE; i++) {
            int nr = 0;
            int mr = 1;
            for (int xr = 1; xr <= 6; xr++)
                for (int yr = 1; yr <= 2; yr++) {
                    int t = 0;
                    int c = 0;
                    for (int y = yr - 1; y <= yr + 1; y++)
                        for (int x = xr - 1; x <= xr + 1; x++) {
                            int b = y < 2 ? 0 : (i >> (x + x + y - 2)) & 1;
                            if (x == xr && y == yr)
                                c = b;
                            t += b;
                        }
                    if (t == 3 || (t == 4 && c != 0))
                        nr |= mr;
                    mr <<= 1;
                }
            result[i] = nr;
        }
        return result;
    }


    /**
     * Uses the same window as the generation table, but sets a centre cell when any of its nine
     * cells is set.
     */
    private static int[] buildSmudgeTable() {
        int[] result = new int[TABLESIZE];

        for (int i = 0; i < TABLESIZE; i++) {
            int nr = 0;
            int mr = 1;
            for (int xr = 1; xr <= 2; xr++)
                for (int yr = 1; yr <= 2; yr++) {
                    int t = 0;
                    for (int y = yr - 1; y <= yr + 1; y++)
                        for (int x = xr - 1; x <= xr + 1; x++) {
                            int xBit = x << 1;
                            int yBit = y < 2 ? y + 8 : y - 2;
                            int b = (i >> (xBit + yBit)) & 1;
                            t += b;
                        }
                    if (t != 0)
                        nr |= mr;
                    mr <<= 1;
                }
            result[i] = nr;
        }

        return result;
    }


    /**
     * Smudge counterpart of the top table, used when the lower brick row is an empty run.
     */
    private static int[] buildSmudgeTopTable() {
        int[] result = new int[TABLESIZE];

        for (int i = 0; i < TABLESIZE; i++) {
            int nr = 0;
            int mr = 1;
            for (int xr = 1; xr <= 6; xr++)
                for (int yr = 1; yr <= 2; yr++) {
                    int t = 0;
                    for (int y = yr - 1; y <= yr + 1; y++)
                        for (int x = xr - 1; x <= xr + 1; x++) {
                            int b = y < 2 ? (i >> (x + x + y)) & 1 : 0;
                            t += b;
                        }
                    if (t != 0)
                        nr |= mr;
                    mr <<= 1;
                }
            result[i] = nr;
        }
        return result;
    }


    /**
     * Smudge counterpart of the bottom table, used when the upper brick row is an empty run.
     */
    private static int[] buildSmudgeBottomTable() {
        int[] result = new int[TABLESIZE];

        for (int i = 0; i < TABLESIZE; i++) {
            int nr = 0;
            int mr = 1;
            for (int xr = 1; xr <= 6; xr++)
                for (int yr = 1; yr <= 2; yr++) {
                    int t = 0;
                    for (int y = yr - 1; y <= yr + 1; y++)
                        for (int x = xr - 1; x <= xr + 1; x++) {
                            int b = y < 2 ? 0 : (i >> (x + x + y - 2)) & 1;
                            t += b;
                        }
                    if (t != 0)
                        nr |= mr;
                    mr <<= 1;
                }
            result[i] = nr;
        }
        return result;
    }
    
    /**
     * Shared pattern with no live cells; its newPatternFromRLE is also used to parse RLE text.
     */
    public static final RunPattern empty = new RunPattern();

    /**
     * Encoded bricks in WriteStream's format. Patterns built from one another can share this
     * array, and nothing here writes to it after construction.
     */
    private final int[] buffer;
    /**
     * When true, the brick at a given index covers cells one row up and one column left of an
     * unjogged brick at that index, as the extra 1 in the offsets of paint and getBoundingBox
     * shows.
     */
    private final boolean jogged;


    /**
     * count() gives how many upcoming words are known to be empty and may be passed over with
     * quickSkip, next() yields one word, and atEnd() means only the terminator remains. Callers
     * skip no more than count().
     */
    private abstract class AbstractReadStream {

        abstract int count();
        abstract int next();
        abstract void quickSkip(int n);
        abstract boolean atEnd();
    }

    /**
     * Plain decoder; as an inner class, runPattern.new ReadStream() reads the buffer of another
     * pattern.
     */
    private class ReadStream extends AbstractReadStream {
        protected int ptr = 1;

        protected int countv;

        ReadStream() {
            // Slot 1 is taken as the length of the leading empty run.
            this.countv = buffer[ptr++];
        }

        @Override
        int count() {
            return countv;
        }

        /**
         * Returns 0 while the current run lasts. Otherwise it reads a stored word, and when either
         * top bit is set it loads the following run length and masks the word down to cell bits
         * 4-27.
         */
        @Override
        int next() {
            if (countv != 0) {
                countv--;
                return 0;
            }
            int word = buffer[ptr++];
            int flags = word >>> 30;
            if (flags != 0) {
                countv = buffer[ptr++];
                word &= 0xffffff0;
            }
            return word;
        }

        /**
         * Shortens the current run without reading the buffer, so n must not exceed count().
         */
        @Override
        void quickSkip(int n) {
            countv -= n;
        }

        @Override
        boolean atEnd() {
            // A 0 slot where the next word would be, once the run is used up, is the terminator
            // written by closeBuffer.
            return countv == 0 && buffer[ptr] == 0;
        }
    }

    /**
     * Lends each word the two rightmost columns of the previous brick: bits 24-27 come back as
     * bits 0-3 on the next call, so shifting a word left brings columns 10 and 11 of its neighbour
     * in at the left edge.
     */
    private class ReadStreamCarryForward extends ReadStream {
        private int carry = 0;

        ReadStreamCarryForward() {
        }

        @Override
        int count() {
            // While a carry is pending, the next word is not empty even inside a run.
            return carry != 0 ? 0 : countv;
        }

        @Override
        int next() {
            if (countv != 0) {
                // The first word of a run is just the carried edge columns, and the carry is
                // spent.
                int temp = carry;
                carry = 0;
                countv--;
                return temp;
            }
            int word = buffer[ptr++];
            if ((word >>> 30) != 0) {
                countv = buffer[ptr++];
                word &= 0xffffff0;
            }
            int temp = carry;
            // Keeps columns 10 and 11 (bits 24-27) in bits 0-3 for the next word.
            carry = word >>> 24;
            return word | temp;
        }

        @Override
        void quickSkip(int n) {
            super.quickSkip(n);

            // count() reports 0 while a carry is pending, so skips guided by count() never discard
            // one.
            if (n != 0)
                carry = 0;
        }
    }

    /**
     * Reverse of the forward carry, for unjogging: each word comes back shifted down 4 bits, two
     * columns left, with columns 0 and 1 of the following stored word read ahead into bits 24-27.
     */
    private class ReadStreamCarryBackward extends ReadStream {
        ReadStreamCarryBackward() {
        }

        @Override
        int count() {
            // The last word of an empty run is not empty when the next stored word has cells in
            // columns 0 or 1, because that word lends them back.
            return countv != 0 && (buffer[ptr] & 0xf0) != 0 ? countv - 1 : countv;
        }

        @Override
        int next() {
            if (countv != 0) {
                if (--countv == 0)
                    return (buffer[ptr] & 0xf0) << 20;
                else
                    return 0;
            }
            int word = buffer[ptr++];
            if (word >>> 30 != 0) {
                countv = buffer[ptr++];
                word &= 0xffffff0;
            }
            else
                word |= (buffer[ptr] & 0xf0) << 24;
            // Example: a lower-row cell at column 2 (bit 9) becomes bit 5 here, and after the jog
            // shift of 1 it lands at bit 6, column 1 of the upper row.
            return word >>> 4;
        }
    }

    /**
     * On-the-fly version of jog, used as a stream by orNEW. The bottom stream runs one brick row
     * ahead, and each output word combines the lower cell row of the top brick with the upper cell
     * row of the brick below. As in jog, the empty brick row is read first when jogging (lead) and
     * last when unjogging (trail), so the stream holds TOTALCOUNT words.
     */
    private abstract class AbstractReadStreamJog extends AbstractReadStream {
        protected ReadStream top;
        protected ReadStream bottom;
        /**
         * lead counts the leading empty brick row still to be emitted, and trail counts the
         * closing one, which starts once bottom is used up.
         */
        protected int lead = 0, trail = 0;

        private AbstractReadStreamJog() {
        }

        /**
         * While a lead or trail row is being emitted, everything reported is empty. Otherwise the
         * combined word is empty only while both sources sit in empty runs, and only for the
         * length of the shorter run.
         */
        @Override
        int count() {
            if (lead != 0 || bottom.atEnd())
                return lead + trail;
            return top.count() == 0 || bottom.count() == 0 ? 0 : Math.min(top.count(), bottom.count());
        }

        /**
         * Builds each word as jogCommon does: the lower row of top moves into row 0 with << 1, the
         * upper row of bottom moves into row 1 with << 3, and the carry streams supply the column
         * that crosses the brick edge.
         */
        @Override
        int next() {
            if (lead != 0 || bottom.atEnd()) {
                quickSkip(1);
                return 0;
            }
            if (top.count() != 0) {
                if (bottom.count() != 0) {
                    top.quickSkip(1);
                    bottom.quickSkip(1);
                    return 0;
                }
                else {
                    top.quickSkip(1);
                    return (bottom.next() << 3) & 0xaaa_aaa0;
                }
            }
            else {
                if (bottom.count() != 0) {
                    bottom.quickSkip(1);
                    return (top.next() << 1) & 0x555_5550;
                }
                else
                    return (top.next() << 1) & 0x555_5550 | (bottom.next() << 3) & 0xaaa_aaa0;
            }
        }

        /**
         * Charges the skip to the phase that count() reported from: lead, trail, or both sources
         * together.
         */
        @Override
        void quickSkip(int n) {
            if (lead != 0)
                lead -= n;
            else if (bottom.atEnd())
                trail -= n;
            else {
                top.quickSkip(n);
                bottom.quickSkip(n);
            }
        }

        @Override
        boolean atEnd() {
            return trail == 0 && bottom.atEnd();
        }
    }

    private class ReadStreamJog extends AbstractReadStreamJog {
        ReadStreamJog() {
            this.top = new ReadStreamCarryForward();
            this.bottom = new ReadStreamCarryForward();
            // Bottom starts one brick row ahead, and an empty row is emitted first, as jog() does
            // for an unjogged pattern.
            bottom.quickSkip(WIDTHINBRICKS);
            lead = WIDTHINBRICKS;
        }
    }

    private class ReadStreamUnjog extends AbstractReadStreamJog {
        ReadStreamUnjog() {
            this.top = new ReadStreamCarryBackward();
            this.bottom = new ReadStreamCarryBackward();
            // Same row offset as for jogging, but the empty row comes after bottom is used up, as
            // jog() does for a jogged pattern.
            bottom.quickSkip(WIDTHINBRICKS);
            trail = WIDTHINBRICKS;
        }
    }

    /**
     * Moves every cell xoffset columns right along the word sequence: each word is shifted up by
     * 2·xoffset bits, and the columns pushed past column 11 become the left edge of the next word.
     */
    private class ReadStreamXShifted extends ReadStream {
        private int offset;
        private int prev;

        ReadStreamXShifted(int xoffset) {
            // Two bits per column, so 0 to 22 bits for xoffset 0 to 11.
            offset = xoffset * 2;
            prev = 0;
        }

        @Override
        int count() {
            // A pending carry makes the next word nonempty even inside a run.
            return prev != 0 ? 0 : countv;
        }

        @Override
        int next() {
            if (countv != 0) {
                int temp = prev;
                prev = 0;
                countv--;
                return temp;
            }
            int word = buffer[ptr++];
            if (word >>> 30 != 0) {
                countv = buffer[ptr++];
                word &= 0xffffff0;
            }
            int temp = prev;
            // Columns 12 - xoffset to 11 overflow into columns 0 to xoffset - 1 of the next word.
            // Example: xoffset 1 gives offset 2, so bits 26-27 (column 11) move to bits 4-5.
            prev = (word >>> (24 - offset)) & 0xffffff0;
            return (word << offset) & 0xffffff0 | temp;
        }

        @Override
        void quickSkip(int n) {
            super.quickSkip(n);

            // count() is 0 while a carry is pending, so skips it allows never drop one.
            if (n != 0)
                prev = 0;
        }
    }

    private static RunPattern fromRLE(String s) {
        // Delegates parsing to LifePattern through the shared empty instance and casts the result.
        return (RunPattern) empty.newPatternFromRLE(s);
    }

    /**
     * Header flagged as final, one run covering all TOTALCOUNT words, then the terminator: the
     * encoding of a field with no live cells.
     */
    private RunPattern() {
        buffer = new int[3];
        buffer[0] = 3 << 30;
        buffer[1] = TOTALCOUNT;
        buffer[2] = 0;
        jogged = false;
    }

    /**
     * Shares the other pattern's buffer and phase; p must be a RunPattern.
     */
    private RunPattern(LifePattern p) {
        this(((RunPattern) p).buffer, ((RunPattern) p).jogged);
    }

    public RunPattern(String s) {
        this(empty.newPatternFromRLE(s));
    }

    /**
     * Builds a single live cell. The field origin is moved to the centre, so x and y each lie in
     * -SIDE/2 .. SIDE/2-1. Brick index c is c empty words; the cell bit is 2 * column-in-brick +
     * row-in-brick above bit 4. As from WriteStream, the header is flagged 1 << 30 since a count
     * follows it, and the one word is marked final.
     */
    public RunPattern(int x, int y) {
        buffer = new int[5];

        int offset = SIDE / 2;
        int x0 = x + offset;
        int y0 = y + offset;
        // Example: x = 1 and y = 1 give x0 = y0 = SIDE/2 + 1. SIDE/2 is a multiple of 12, so r =
        // 1, and y0 is odd, so s = 3 and m = 0x80, column 1 of the lower row.
        int r = x0 % 12;
        int c = (y0 >> 1) * WIDTHINBRICKS + x0 / 12;
        int s = (r << 1) | (y0 & 1);
        int m = 0x10 << s;
        buffer[0] = 1 << 30;
        buffer[1] = c;
        buffer[2] = m | (3 << 30);
        // c empty words, then the one cell word, then the rest of the field, so the total is
        // TOTALCOUNT.
        buffer[3] = TOTALCOUNT - c - 1;
        buffer[4] = 0;
        jogged = false;
    }

    /**
     * Stores the given array itself; the bounding box stays unset until getBoundingBox computes
     * it.
     */
    RunPattern(int[] buffer, boolean jogged) {
        this.buffer = buffer;
        this.jogged = jogged;
    }

    /**
     * Used when the box is already known from the operands, so no scan is needed later.
     */
    RunPattern(int[] buffer, boolean jogged, Box boundingBox) {
        this.buffer = buffer;
        this.jogged = jogged;
        this.boundingBox = boundingBox;
    }

    /**
     * Hook for LifePattern to create single-cell patterns in this representation.
     */
    @Override
    protected LifePattern newPattern(int x, int y) {
        return new RunPattern(x, y);
    }

    /**
     * Merges an upper brick row stream with one running a row below into words of the other phase,
     * and stops when bottom is used up. Shared empty runs are skipped in bulk, and a word with
     * only one side nonempty takes that side's row alone.
     */
    void jogCommon(WriteStream result, ReadStream top, ReadStream bottom) {
        while (!bottom.atEnd()) {
            if (top.count() != 0) {
                if (bottom.count() != 0) {
                    int n = Math.min(top.count(), bottom.count());
                    top.quickSkip(n);
                    bottom.quickSkip(n);
                    result.skip(n);
                }
                else {
                    top.quickSkip(1);
                    // The upper row of the lower brick alone becomes row 1 of the output word.
                    result.append((bottom.next() << 3) & 0xaaa_aaa0);
                }
            }
            else {
                if (bottom.count() != 0) {
                    bottom.quickSkip(1);
                    // The lower row of the upper brick alone becomes row 0.
                    result.append((top.next() << 1) & 0x555_5550);
                }
                else
                    result.append((top.next() << 1) & 0x555_5550 | (bottom.next() << 3) & 0xaaa_aaa0);
            }
        }
    }
    
    /**
     * Converts to the other phase without moving any cell. From unjogged, an empty brick row is
     * emitted first, and each later row takes the lower row of the source row above it and the
     * upper row of its own source row; from jogged, the empty row comes last. Either way the
     * output holds TOTALCOUNT words, and the cached box still holds.
     */
    private RunPattern jog() {
        WriteStream w = new WriteStream(buffer.length);
        if (!jogged) {
            ReadStream top = new ReadStreamCarryForward();
            ReadStream bottom = new ReadStreamCarryForward();
            bottom.quickSkip(WIDTHINBRICKS);
            w.skip(WIDTHINBRICKS);
            jogCommon(w, top, bottom);
        }
        else {
            ReadStream top = new ReadStreamCarryBackward();
            ReadStream bottom = new ReadStreamCarryBackward();
            bottom.quickSkip(WIDTHINBRICKS);
            jogCommon(w, top, bottom);
            w.skip(WIDTHINBRICKS);
        }
        
        return new RunPattern(w.closeBuffer(), !jogged, boundingBox);
    }
    
    private RunPattern jogIf(boolean b) {
        return b ? jog() : this;
    }

    @Override
    public int hashCode() {
        // Hashes the unjogged form, so the same cells hash alike in either phase, in step with
        // equals.
        return Arrays.hashCode(jogIf(jogged).buffer);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (getClass() != object.getClass()) {
            return false;
        }
        RunPattern pattern = (RunPattern) object;
        // Compares encodings word by word after bringing this pattern into the other's phase; the
        // cached bounding box plays no part.
        return Arrays.equals(jogIf(jogged != pattern.jogged).buffer, pattern.buffer);
    }

    /**
     * Streams one generation or smudge over two adjacent brick rows and writes words of the
     * opposite phase. Shared empty runs pass through in bulk. Where one side is empty, the 16-bit
     * top or bottom table is applied twice, for columns 0-5 and 6-11; where both are present, the
     * main table is applied six times, two output columns at a time.
     */
    private void next(WriteStream w, ReadStream top, ReadStream bottom, Tables tables) {
        while (!bottom.atEnd()) {
            if (top.count() != 0) {
                if (bottom.count() != 0) {
                    int n = Math.min(top.count(), bottom.count());
                    top.quickSkip(n);
                    bottom.quickSkip(n);
                    w.skip(n);
                }
                else { // bottom of pattern
                    top.quickSkip(1);
                    int b = bottom.next();
                    int n = 0;
                                                            // Bits 0-15 of the lower word, including its carried
                                                            // edge columns, give output columns 0-5 in bits
                                                            // 4-15.
                                                            n |= tables.bottom[b & 0xffff] << 4;
                    // Rotating by 12 moves the window six columns on, for output columns 6-11 in
                    // bits 16-27.
                    b = Integer.rotateRight(b, 12);         n |= tables.bottom[b & 0xffff] << 16;
                    w.append(n);
                }
            }
            else {
                if (bottom.count() != 0) { // top of pattern
                    bottom.quickSkip(1);
                    int a = top.next();
                    int n = 0;
                                                            n |= tables.top[a & 0xffff] << 4;
                    a = Integer.rotateRight(a, 12);         n |= tables.top[a & 0xffff] << 16;
                    w.append(n);
                }
                else {
                    // Rotating the upper word left by 8 puts its first four columns, including the
                    // carried edge pair, in the HIMASK byte beside the lower word's first four
                    // columns in LOMASK.
                    int a = Integer.rotateLeft(top.next(), 8);
                    int b = bottom.next();
                    int n = 0;
                                                            // Each lookup covers a 4-column window and yields
                                                            // its 2 centre columns, and each rotation by 4 moves
                                                            // the window 2 columns on. Example: the first lookup
                                                            // fills output bits 4-7, and the sixth fills bits
                                                            // 24-27.
                                                            n |= tables.main[(a & HIMASK) | (b & LOMASK)] <<  4;
                    a = Integer.rotateRight(a, 4);
                    b = Integer.rotateRight(b, 4);          n |= tables.main[(a & HIMASK) | (b & LOMASK)] <<  8;
                    a = Integer.rotateRight(a, 4);
                    b = Integer.rotateRight(b, 4);          n |= tables.main[(a & HIMASK) | (b & LOMASK)] << 12;
                    a = Integer.rotateRight(a, 4);
                    b = Integer.rotateRight(b, 4);          n |= tables.main[(a & HIMASK) | (b & LOMASK)] << 16;
                    a = Integer.rotateRight(a, 4);
                    b = Integer.rotateRight(b, 4);          n |= tables.main[(a & HIMASK) | (b & LOMASK)] << 20;
                    a = Integer.rotateRight(a, 4);
                    b = Integer.rotateRight(b, 4);          n |= tables.main[(a & HIMASK) | (b & LOMASK)] << 24;
                    w.append(n);
                }
            }
        }
    }

    /**
     * Pairs the rows and places the empty brick row as jog() does, so the result is in the other
     * phase. No box is passed on, because the cells change.
     */
    private RunPattern next(Tables tables) {
        WriteStream w = new WriteStream(buffer.length);

        if (!jogged) {
            ReadStream top = new ReadStreamCarryForward();
            ReadStream bottom = new ReadStreamCarryForward();
            bottom.quickSkip(WIDTHINBRICKS);
            w.skip(WIDTHINBRICKS);
            next(w, top, bottom, tables);
        }
        else {
            ReadStream top = new ReadStreamCarryBackward();
            ReadStream bottom = new ReadStreamCarryBackward();
            bottom.quickSkip(WIDTHINBRICKS);
            next(w, top, bottom, tables);
            w.skip(WIDTHINBRICKS);
        }

        return new RunPattern(w.closeBuffer(), !jogged);
    }

    @Override
    public LifePattern next() {
        // One Life generation under the birth-on-3, survive-on-2-or-3 rule; successive generations
        // alternate phase.
        return next(genTables);
    }

    @Override
    public LifePattern smudge() {
        // Marks every cell within one step of a live cell; the result is in the opposite phase.
        return next(smudgeTables);
    }

    /**
     * Union that jogs the other pattern while streaming instead of building a jogged copy.
     */
    public LifePattern orNEW(LifePattern pattern) {
        if (isEmpty())
            return pattern;
        if (pattern.isEmpty())
            return this;

        RunPattern runPattern = (RunPattern) pattern;
        ReadStream r1 = new ReadStream();
        // Chooses the stream by comparing phases: the jog stream when only this pattern is jogged,
        // the unjog stream when only the other is, and a plain stream otherwise.
        AbstractReadStream r2 = jogged & !runPattern.jogged ? runPattern.new ReadStreamJog()
                : runPattern.jogged & !jogged ? runPattern.new ReadStreamUnjog() : runPattern.new ReadStream();
        WriteStream w = new WriteStream(Math.max(buffer.length, runPattern.buffer.length));
        // r1 drives the loop; every stream here yields TOTALCOUNT words, so r2 runs out together
        // with r1.
        while (!r1.atEnd()) {
            if (r1.count() != 0) {
                if (r2.count() != 0) {
                    int n = Math.min(r1.count(), r2.count());
                    r1.quickSkip(n);
                    r2.quickSkip(n);
                    w.skip(n);
                }
                else { // bottom of pattern2
                    r1.quickSkip(1);
                    w.append(r2.next());
                }
            }
            else {
                if (r2.count() != 0) { // top of pattern2
                    r2.quickSkip(1);
                    w.append(r1.next());
                }
                else { // middle of pattern2
                    w.append(r1.next() | r2.next());
                }
            }
        }
        // The union of the two boxes bounds the union of the cells exactly, so it is cached on the
        // result.
        return new RunPattern(w.closeBuffer(), jogged, getBoundingBox().union(pattern.getBoundingBox()));
    }
    
    @Override
    public LifePattern or(LifePattern pattern) {
        if (isEmpty())
            return pattern;
        if (pattern.isEmpty())
            return this;

        RunPattern runPattern = (RunPattern) pattern;
        ReadStream r1 = new ReadStream();
        // jogIf returns the operand itself when the phases already match.
        ReadStream r2 = runPattern.jogIf(jogged ^ runPattern.jogged).new ReadStream();
        WriteStream w = new WriteStream(Math.max(buffer.length, runPattern.buffer.length));
        while (!r1.atEnd()) {
            if (r1.count() != 0) {
                if (r2.count() != 0) {
                    // Both streams are in empty runs, so the shorter run passes through in one
                    // step.
                    int n = Math.min(r1.count(), r2.count());
                    r1.quickSkip(n);
                    r2.quickSkip(n);
                    w.skip(n);
                }
                else { // bottom of pattern2
                    r1.quickSkip(1);
                    w.append(r2.next());
                }
            }
            else {
                if (r2.count() != 0) { // top of pattern2
                    r2.quickSkip(1);
                    w.append(r1.next());
                }
                else { // middle of pattern2
                    w.append(r1.next() | r2.next());
                }
            }
        }
        return new RunPattern(w.closeBuffer(), jogged, getBoundingBox().union(pattern.getBoundingBox()));
    }


    @Override
    public LifePattern and(LifePattern pattern) {
        if (isEmpty() || pattern.isEmpty())
            return empty;

        RunPattern runPattern = (RunPattern) pattern;
        ReadStream r1 = new ReadStream();
        ReadStream r2 = runPattern.jogIf(jogged ^ runPattern.jogged).new ReadStream();
        WriteStream w = new WriteStream(Math.max(buffer.length, runPattern.buffer.length));
        while (!r1.atEnd()) {
            if (r1.count() != 0) {
                if (r2.count() != 0) {
                    int n = Math.min(r1.count(), r2.count());
                    r1.quickSkip(n);
                    r2.quickSkip(n);
                    w.skip(n);
                }
                else { // bottom of pattern2
                    r1.quickSkip(1);
                    // Reads the word only to keep r2 level with r1.
                    r2.next();
                    w.append(0);
                }
            }
            else {
                if (r2.count() != 0) { // top of pattern2
                    r2.quickSkip(1);
                    r1.next();
                    w.append(0);
                }
                else { // middle of pattern2
                    w.append(r1.next() & r2.next());
                }
            }
        }
        // No box is cached, because the intersection can be smaller than either operand's box.
        return new RunPattern(w.closeBuffer(), jogged);
    }

    @Override
    public LifePattern andNot(LifePattern pattern) {
        if (isEmpty())
            return empty;

        RunPattern runPattern = (RunPattern) pattern;
        ReadStream r1 = new ReadStream();
        ReadStream r2 = runPattern.jogIf(jogged ^ runPattern.jogged).new ReadStream();
        WriteStream w = new WriteStream(Math.max(buffer.length, runPattern.buffer.length));
        while (!r1.atEnd()) {
            if (r1.count() != 0) {
                if (r2.count() != 0) {
                    int n = Math.min(r1.count(), r2.count());
                    r1.quickSkip(n);
                    r2.quickSkip(n);
                    w.skip(n);
                }
                else { // bottom of pattern2
                    r1.quickSkip(1);
                    r2.next();
                    w.append(0);
                }
            }
            else {
                if (r2.count() != 0) { // top of pattern2
                    r2.quickSkip(1);
                    // Nothing to remove here, so this pattern's word passes through.
                    w.append(r1.next());
                }
                else { // middle of pattern2
                    w.append(r1.next() & ~r2.next());
                }
            }
        }
        return new RunPattern(w.closeBuffer(), jogged);
    }

    @Override
    public LifePattern translate(int x, int y) {
        if (isEmpty())
            return this;
        // Example: unjogged with y = 3 gives adjust = 1, so the bricks move 4 cell rows down and x
        // + 1 columns right, and the jogged result shows them one row up and one column left, a
        // net move of (x, 3).
        int adjust = (y & 1) == 0 ? 0 : jogged ? -1 : 1;
        // Adding SIDE/2 keeps xpos non-negative for x + adjust down to -SIDE/2, so / and % split
        // it cleanly into whole bricks and a column remainder.
        int xpos = x + adjust + SIDE / 2;
        // SIDE/2 is 9459 whole bricks, so this removes that bias again. yoffset equals (y +
        // adjust) / 2 brick rows of WIDTHINBRICKS words, since y + adjust is even.
        int xoffset = xpos / 12 - 9459;
        int yoffset = (y + adjust) * 9459;
        int offset = xoffset + yoffset;
        ReadStreamXShifted r = new ReadStreamXShifted(xpos % 12);
        WriteStream w = new WriteStream(buffer.length);
        // A negative offset eats into the leading empty run, and a positive one lengthens it.
        w.skip(offset);
        // Copies runs by count and nonempty stretches word by word. Each inner loop ends on a 0
        // word, which is appended so the run it came from stays counted.
        do {
            int count = r.count();
            r.quickSkip(count);
            w.skip(count);
            if (r.atEnd())
                break;
            int word;
            do {
                word = r.next();
                w.append(word);
            }
            while (word != 0);
        } while (true);

        // Takes the offset words back out of the trailing run, so the total stays TOTALCOUNT.
        w.skip(-offset);
        // != binds tighter than ^, so the phase flips exactly when y is odd, and the cached box
        // moves with the cells.
        return new RunPattern(w.closeBuffer(), jogged ^ (y & 1) != 0, getBoundingBox().translate(x, y));
    }

    @Override
    public Box getBoundingBox() {
        if (boundingBox != null)
            return boundingBox;
        else {
            // The jogged phase sits one cell up and one cell left, hence the extra 1.
            int offset = SIDE / 2 + (jogged ? 1 : 0);
            ReadStream r = new ReadStream();
            int left = SIDE / 2;
            int top = SIDE / 2;
            int right = -SIDE / 2;
            int bottom = -SIDE / 2;
            int position = 0;
            boolean isEmpty = true;
            do {
                int count = r.count();
                r.quickSkip(count);
                position += count;
                if (r.atEnd())
                    break;
                // The inner loop ends on the first 0 word, which belongs to the following run and
                // is counted by the position++ after the loop.
                for (int word = r.next(); word != 0; word = r.next()) {
                    int x = position % WIDTHINBRICKS * 12 - offset;
                    int y = position / WIDTHINBRICKS * 2 - offset;
                    position++;
                    int mask = (word >> 4) & 0xfff;
                    if (mask != 0) {
                        Box box = boxTable[mask];
                        left = Math.min(left, x + box.left());
                        top = Math.min(top, y + box.top());
                        right = Math.max(right, x + box.right());
                        bottom = Math.max(bottom, y + box.bottom());
                    }
                    // Columns 6-11 are bits 16-27, six cells to the right of x.
                    mask = (word >> 16) & 0xfff;
                    if (mask != 0) {
                        Box box = boxTable[mask];
                        int x6 = x + 6;
                        left = Math.min(left, x6 + box.left());
                        top = Math.min(top, y + box.top());
                        right = Math.max(right, x6 + box.right());
                        bottom = Math.max(bottom, y + box.bottom());
                    }
                    // Set for every nonzero word, so Box.empty results only when no brick holds a
                    // cell.
                    isEmpty = false;
                }
                position++;
            } while (true);
            boundingBox = isEmpty ? Box.empty : new Box(left, top, right, bottom);
            return boundingBox;
        }
    }
    
    @Override
    public LifePattern getEmpty() {
        return empty;
    }

    @Override
    public String toString() {
        return "placeholder";
    }

    @Override
    public void paint(PatternPainter painter, Object target, Box box) {
        int offset = SIDE / 2 + (jogged ? 1 : 0);
        ReadStream r = new ReadStream();
        int position = 0;
        while (true) {
            int count = r.count();
            r.quickSkip(count);
            position += count;
            if (r.atEnd())
                break;
            for (int word = r.next(); word != 0; word = r.next()) {
                int x0 = 12 * (position % WIDTHINBRICKS) - offset;
                int y0 = 2 * (position / WIDTHINBRICKS) - offset;
                position++;
                if (box.intersects(new Box(x0, y0, x0 + 12, y0 + 2))) {
                    for (int y = 0; y < 2; y++)
                        for (int x = 0; x < 12; x++) {
                            // Each cell is at bit 4 + 2x + y, the layout used throughout.
                            int x1 = x0 + x;
                            int y1 = y0 + y;
                            if (box.contains(x1, y1))
                                if ((word & (0x10 << (x + x + y))) != 0)
                                    painter.paintCell(target, x1, y1);
                        }
                }
            }
            // Counts the 0 word that ended the inner loop.
            position++;
        }
    }
}
