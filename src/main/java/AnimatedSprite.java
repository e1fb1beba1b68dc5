/*
 * Plays frame-based sprite animations and draws their visible parts. createSpriteWith takes a
 * pooled instance and resets it. On first need it reads the shared tables for every type. It then
 * fills the instance's images through loadImages and SpriteRenderer.load, and picks the visible
 * parts with setSelection. After that, setFrame chooses a frame, update advances its steps by
 * scaled time, and paint culls against the static clip and draws each part. Frame tables and the
 * image cache are static and shared per type; keyed cache slots are reference-counted and freed in
 * release.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
    private static ObjectPool pool = new ObjectPool( new AnimatedSprite(), 10, 10);

    /**
     * Indexed by type then frame. Each array holds 6 header shorts (x, y, width, height, part
     * count, step count), then one id per part, then for each step a duration followed by image, x
     * and y for every part.
     */
    private static short[][][] frameData;
    /**
     * Indexed by type then action. Element 0 is the number of that action's images kept in the
     * type's base cache slot; one byte pair per image follows.
     */
    private static byte[][][] frameInfo;
    
    protected int typeId;
    private short[] bounds;
    private int group;
    private int step;
    private int timer;
    private int phase;
    /**
     * Bit 0 rendered in the last paint, bit 2 playing, bit 3 play once, bit 5 play off screen, bit
     * 6 reversed, bit 7 suspended, bit 8 drop the remainder after a step.
     */
    private int flags;

    private short[] frame;
    /**
     * Index into frame of the current step's duration entry; the step's image, x and y triples
     * follow it.
     */
    private int dataOffset;
    
    private int cacheSlot;
    private Image[] images;
    private static short[] clipRect;
    /**
     * Eight slots per type: slot type<<3 is the base slot shared by all keys, the next seven are
     * tied to a key in cacheKeys, and cacheRefs counts the sprites using each one.
     */
    private static Image[][] imageCache;
    private static long[] cacheKeys;
    private static byte[] cacheRefs;
    private static short[] frameCounts;
    
    public boolean ended;
    private int delay;
    private int delayElapsed;
    /**
     * Multiplies elapsed time in update; its sign picks the playing direction and its magnitude
     * the rate, with 100 as the default.
     */
    protected int speed;
    
    private int lastStep;
    /**
     * Part indices of the current frame that paint draws, rebuilt by loadFrame from the selection.
     */
    private byte[] visibleIndices;
    private byte selectedCount;
    private byte[] selected;
    /**
     * Together with scaleDen, scales dt in update, so 1/2 plays at half rate.
     */
    private int scaleNum;
    private int scaleDen;

    protected AnimatedSprite()
    {
    	scaleNum = 1;
    	scaleDen = 1;
        bounds = new short[4];
        // The static tables are built once, on the first construction, which already happens when
        // the static pool field is initialised.
        if (frameInfo == null) {
            frameInfo = new byte[43][][];
            frameData = new short[43][][];
            imageCache = new Image[43 << 3][];
            cacheKeys = new long[43 << 3];
            // A key of -1 marks a cache slot as free.
            for (int i = 0; i < 43 << 3; i++) cacheKeys[i] = -1;
            cacheRefs = new byte[43 << 3];
            frameCounts = new short[43];
        }
    }

    public final Sprite newInstance() {
        return new AnimatedSprite();
    }

    private void loadBounds()
    {
        // Masking keeps width and height in 0 to 255 although the loader stored them as signed
        // bytes.
        bounds[2] = (short)(frame[2] & 0xFF);
        bounds[3] = (short)(frame[3] & 0xFF);
    }
   
    private void loadFrame()
    {
        // Four phases per group, so group 2 and phase 1 select frame 9.
        int index = (group << 2) + phase;
        frame = frameData[typeId][index];

        byte[] frameIds = new byte[frame[4]];

        int count = 0;
        for (byte i = 0; i < frame[4]; i++)
        {
            // Parts with id 0 are always drawn; every other part needs its id in the selection.
            if (frame[i + 6] == 0) {
                frameIds[count++] = i;
                continue;
            }

            for (int j = 0; j < selectedCount; j++)
            {
                if (frame[i + 6] == selected[j])
                {
                    frameIds[count++] = i;
                    // Setting j past the end stops the search, so each part is added at most once.
                    j = selectedCount;
                }
            }
        }

        visibleIndices = new byte[count];
        System.arraycopy(frameIds, 0, visibleIndices, 0, count);
    }

    private void loadImages(byte[] spriteIds, long key)
    {
        byte spriteId = (byte)typeId;

        int count = frameCounts[spriteId];
        if (count < 0) count += 256;

        images = null;
        images = new Image[count];

        // With key -1 the sprite uses and counts the base slot itself.
        int slot = spriteId << 3;
        if (key != -1)
        {
            int freeSlot = -1;
            int t = spriteId << 3;
            slot = -1;
            // The search starts one past the base slot, so only the seven keyed slots are matched
            // or claimed.
            for (t++; t < ((spriteId + 1) << 3); t++)
            {
                if (cacheKeys[t] == key)
                {
                    slot = t;
                    break;
                }
                if (freeSlot == -1 && cacheKeys[t] == -1) freeSlot = t;
            }

            // No cached slot for this key: take a free one, if any is left
            if (slot == -1 && freeSlot != -1)
            {
                slot = freeSlot;
                cacheKeys[slot] = key;
            }
        }
        // Stays -1 when the key is new and all seven keyed slots are taken; images beyond an
        // action's shared ones are then not read from or saved to any cache.
        cacheSlot = slot;

        if (cacheSlot != -1)
        {
            cacheRefs[cacheSlot]++;
            if (imageCache[cacheSlot] == null)
                imageCache[cacheSlot] = new Image[count];
        }

        if (imageCache[spriteId << 3] == null)
            imageCache[spriteId << 3] = new Image[count];

        short[] imageIds1 = new short[count];
        short[] imageIds2 = new short[count];
        short[][] imageRects = new short[count][4];

        for (int i = 0; i < imageIds1.length; i++)
        {
            imageIds1[i] = -1;
            imageIds2[i] = -1;
        }

        // Without a selection every action from 1 to the last is loaded.
        if (spriteIds == null)
        {
            int cnt = frameInfo[spriteId].length - 1;
            spriteIds = new byte[cnt];
            for (byte u = 0; u < cnt; u++)
            {
                spriteIds[u] = u;
                spriteIds[u]++;
            }
        }

        // The extra pass with t equal to the length loads action 0, so action 0 is always loaded
        // in addition to the chosen ones.
        for (int t = 0; t <= spriteIds.length; t++)
        {
            byte actionId = 0;
            if (t != spriteIds.length) actionId = spriteIds[t];

            short id = 0;
            // Image ids run through all actions in order, so with actions of 2 and 3 images,
            // action 2 starts at id 5.
            for (int i = 0; i < actionId; i++)
                id += (frameInfo[spriteId][i].length - 1) / 2;

            for (int i = 1; i < frameInfo[spriteId][actionId].length - 1; i += 2)
            {
                // Sets the image index
                imageIds1[id] = id;
                imageIds2[id] = id;

                // Sets the image bounds
                imageRects[id][0] = (short)(frameInfo[spriteId][actionId][i] & 0xFF);
                imageRects[id][1] = (short)(frameInfo[spriteId][actionId][i + 1] & 0xFF);
                imageRects[id][2] = 255;
                imageRects[id][3] = 255;

                // Images whose index within the action is below element 0 come from the shared
                // base slot, the rest from the keyed slot.
                if ((frameInfo[spriteId][actionId][0] & 0xFF) > (i - 1) / 2)
                    images[id] = imageCache[spriteId << 3][id];
                else if (cacheSlot != -1)
                    images[id] = imageCache[cacheSlot][id];
                id++;
            }
        }

        // Gives the renderer the image array to fill, with ids and the source position from each
        // byte pair.
        SpriteRenderer.load(spriteId, images, imageIds1, imageRects, key, false);

        // Saves the images
        for (int t = 0; t <= spriteIds.length; t++)
        {
            byte actionId = 0;
            if (t != spriteIds.length) actionId = spriteIds[t];

            short id = 0;
            for (int i = 0; i < actionId; i++)
                id += (frameInfo[spriteId][i].length - 1) / 2;

            // Stores back with the same split used when reading: shared images to the base slot,
            // the rest to the keyed slot.
            for (int i = 0; i < (frameInfo[spriteId][actionId][0] & 0xFF); i++)
            {
                imageCache[spriteId << 3][id] = images[id];
                id++;
            }
            
            if (cacheSlot != -1)
            {
                for (int i = frameInfo[spriteId][actionId][0] & 0xFF;
                         i < (frameInfo[spriteId][actionId].length - 1) / 2; i++)
                {
                    imageCache[cacheSlot][id] = images[id];
                    id++;
                }
            }
        }
    }

    public static AnimatedSprite createSprite(int spriteId)
    {
        return createSpriteWith(spriteId, null, -1);
    }

    public static AnimatedSprite createSpriteWith(int spriteId, byte[] spriteIds, long key)
    {
        // Created on first use with a 352 by 416 area, the same default setClip uses.
        if (clipRect == null)
            clipRect = new short[] {0, 0, 352, 416};

        if (spriteId == -1) return null;

        AnimatedSprite sprite = (AnimatedSprite)pool.take();

        sprite.typeId = (short)spriteId;
        sprite.group = 0;
        sprite.step = 0;
        sprite.dataOffset = 0;
        sprite.timer = 0;
        sprite.phase = 0;
        sprite.flags = 0;
        sprite.speed = 100;
        sprite.delay = 0;
        sprite.delayElapsed = 0;
        sprite.lastStep = 0;

        // The first request for a missing type reads the data of all types 1 to 42; type 0 is
        // never read.
        if (frameData[spriteId] == null)
        {
            try
            {
                for (int type = 1; type < 43; type++)
                {
                    DataInputStream dis = null;
                    try {
                        // If the stream cannot be opened dis stays null, the next read throws, and
                        // the outer catch ends loading for this and all later types.
                        dis = GameCanvas.openStream("s" + type);
                    } catch (Exception e) {
                    }
                    // Bit 1 of the version selects whether image indices in steps are stored as
                    // shorts or bytes.
                    int version = dis.readUnsignedByte();
                    int count = dis.readUnsignedByte();
                    frameInfo[type] = new byte[count][];
                    int imageCount = 0;
                    for (int action = 0; action < count; action++)
                    {
                        int size = dis.readUnsignedByte();
                        imageCount += size;
                        // Each action holds a count byte followed by that many byte pairs, so 3 images
                        // make 7 bytes.
                        size = size*2 + 1;
                        frameInfo[type][action] = new byte[size];
                        for (int i = 0; i < size; i++ )
                            frameInfo[type][action][i] = dis.readByte();
                    }
                    // Total images over all actions, which sets the size of each sprite's image
                    // array.
                    frameCounts[type] = (short) imageCount;

                    count = dis.readUnsignedByte();
                    frameData[type] = new short[count][];

                    for (int index = 0; index < count; index++)
                    {
                        short[] header = new short[6];
                        for (int i = 0; i < 4; i++)
                            header[i] = dis.readByte();

                        short[] partIds = new short[dis.readUnsignedByte()];
                        for (int i = 0; i < partIds.length; i++)
                            partIds[i] = dis.readByte();

                        int steps = dis.readUnsignedByte();
                        header[4] = (short) partIds.length;
                        header[5] = (short) steps;

                        // With 2 parts and 3 steps this is 6 + 2 + 3 * 7 = 29 shorts.
                        frameData[type][index] = new short[header.length + partIds.length + steps*(partIds.length*3 + 1)];
                        System.arraycopy(header, 0, frameData[type][index], 0, header.length);
                        System.arraycopy(partIds, 0, frameData[type][index], header.length, partIds.length);
                        
                        int at = header.length + partIds.length;
                        int stepLength = (partIds.length*3 + 1);
                        for (int i = 0; i < steps; i++)
                        {
                            short duration = dis.readShort();
                            // Stored in tenths; update multiplies it by 1000, so 100 stored as 10
                            // becomes a step time of 10000.
                            frameData[type][index][at++] = (short) (duration / 10);
                            // In odd versions the first entry of each triple, the image index, is
                            // a short; x and y stay bytes.
                            if ((version & 1) != 1)
                            {
                                for (int j = 1; j < stepLength; j++)
                                    frameData[type][index][at++] = dis.readByte();
                            } else
                            {
                                for (int j = 1; j < stepLength; j++)
                                {
                                    if (j % 3 == 1)
                                        frameData[type][index][at++] = dis.readShort();
                                    else
                                        frameData[type][index][at++] = dis.readByte();
                                }
                            }
                        }
                    }
                    dis.close();
                }
            } catch (Exception e) {
            }
        }

        sprite.loadImages(spriteIds, key);
        // The selection array holds one id per action after action 0, matching the default action
        // list of loadImages.
        if (frameInfo[spriteId].length == 0)
            sprite.selected = new byte[0];
        else
            sprite.selected = new byte[frameInfo[spriteId].length - 1];
        sprite.setSelection(spriteIds);
        sprite.loadBounds();

        return sprite;
    }

    /**
     * The instance goes back to the pool before its cache slot count is decremented; the slot's
     * images and key are dropped when the count reaches zero.
     */
    public final void release()
    {
        selected = null;
        visibleIndices = null;
        frame = null;
        pool.give(this);

        if (cacheSlot != -1)
        {
            cacheRefs[cacheSlot]--;
            if (cacheRefs[cacheSlot] == 0)
            {
                imageCache[cacheSlot] = null;
                cacheKeys[cacheSlot] = -1;
            }
        }

        images = null;
    }

    public final boolean update(long dt)
    {
        boolean updated = false;

        if (delay != 0)
        {
            delayElapsed += dt;
            if (delayElapsed >= 0)
            {
                flags ^= 0x80;
                delayElapsed = 0;
                updated = true;
            }
            if (delay > 0)
            {
                delay -= dt;
                if (delay <= 0)
                {
                    delay = 0;
                    delayElapsed = 0;
                    setSuspended(false);
                    updated = true;
                }
            }
        }

        if ((flags & 4/*playing*/) != 0)
        {
            // Timer units are milliseconds times speed: at speed 100, dt 40 adds 4000, so a 10000
            // step advances on the third update and leaves 2000.
            long at = (dt = (dt * scaleNum) / scaleDen);
            int speed = this.speed;
            if (speed < 0) speed = -this.speed;
            at *= speed;
            timer += at;

            // Steps only advance when the last paint drew the sprite or off-screen play is set.
            if (((flags & 1/*canBeRendered*/) != 0
                 || (flags & 1 << 5/*playOffScreen*/) != 0))
            {
                int stepTime = 1000 * (frame[dataOffset] & 0xFF);
                ended = false;
                // The comparison is strict, so a timer exactly equal to the step time waits
                // another update; a large timer can pass several steps at once.
                for (; timer > stepTime; stepTime = 1000 * (frame[dataOffset] & 0xFF))
                {
                    ended = false;
                    updated = true;
                    if (this.speed > 0)
                    {
                        step++;
                        // Each step takes one duration entry plus three entries per part.
                        dataOffset += 3 * frame[4] + 1;
                    } else
                    {
                        step--;
                        dataOffset -= 3 * frame[4] + 1;
                    }
                    timer -= stepTime;
                    if ((flags & 1 << 8/*dontRemainder*/) != 0)
                        timer = 0;

                    if (step > lastStep || step < 0)
                    {
                        ended = true;
                        if ((flags & 1 << 3) != 0) //once
                        {
                            // A play-once sprite stops when it reaches the end, and update returns
                            // true right away.
                            flags &= ~(1 << 3 | 1 << 2);
                            timer = 0;
                            // A reversed sprite rests on its last step when playing forward and on
                            // step 0 when playing backward.
                            if (((flags & 1 << 6) != 0) ^ this.speed < 0)
                            {
                                seekStep(lastStep);
                            } else
                            {
                                seekStep(0);
                            }
                            return true;
                        } else
                        {
                            // Looping sprites wrap to the start of their current direction.
                            if (this.speed < 0)
                            {
                                seekStep(lastStep);
                            } else
                            {
                                seekStep(0);
                            }
                        }
                    }
                }
            } else
            {
                // The timer has still grown, so once the sprite is drawn again update can catch up
                // several steps.
                return false;
            }
        } else
        {
            return false;
        }

        return updated;
    }

    public final void paint(Graphics g, int ox, int oy)
    {
        short[] clip = clipRect;
        if((flags & 1 << 7) != 0)//suspended
            return;
        bounds[2] = (short)(frame[2] & 0xFF);
        bounds[3] = (short)(frame[3] & 0xFF);

        int x = ox + frame[0];
        int y = oy + frame[1];
        // Clearing bit 0 before the culling test means it only reflects this paint.
        flags &= ~1; //can't be rendered
        flags &= ~2;

        // Skips drawing when the frame's rectangle lies fully outside the clip.
        if (x + bounds[2] <= clip[0]) return;
        if (y + bounds[3] <= clip[1]) return;
        if (x >= clip[0] + clip[2]) return;
        if (y >= clip[1] + clip[3]) return;
        flags |= 1;

        bounds[0] = (short) x;
        bounds[1] = (short) y;

        for (int i = 0; i < visibleIndices.length; i++)
        {
            // With 2 parts and part index 1 this reads the image at dataOffset + 4, then x and y
            // after it.
            int at = dataOffset + 3 * visibleIndices[i] + 1;
            short image;
            // An image index of -1 hides that part for this step.
            if ((image = frame[at]) != -1)
            {
                at++;
                int x2 = ox + frame[at];
                at++;
                int y2 = oy + frame[at];
                g.drawImage(images[image], x2, y2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void setSuspended(boolean value)
    {
        if (value)
            flags |= 1 << 7;
        else
            flags &= ~(1 << 7);
    }

    public static void setClip(int x, int y, int w, int h)
    {
        if (clipRect == null)
            clipRect = new short[] {0, 0, 352, 416};
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = (short) w;
        clipRect[3] = (short) h;
    }

    // Returns 2 if not rendered, 1 if the bounds overlap the area, otherwise 0
    public final int checkArea(int x, int y, int w, int h)
    {
        if ((flags & 2) != 0)
            return 2;
        if ((flags & 1 << 7) != 0/*suspended*/)
            return 2;
        if ((flags & 1) == 0/*canBeRendered*/)
            return 2;

        // Comparisons are strict, so rectangles that only touch edges count as overlapping.
        if (bounds[0] > x + w) return 0; // Left
        if (bounds[0] + bounds[2] < x) return 0; // Right
        if (bounds[1] > y + h) return 0; // Up
        if (bounds[1] + bounds[3] < y) return 0; // Down

        return 1;
    }

    public final short[] getBounds()
    {
        return bounds;
    }

    public final boolean isVisible()
    {
        if ((flags & 1/*canBeRendered*/) == 0) return false;
        else if ((flags & 1 << 7) != 0/*suspended*/) return false;
        else return true;
    }

    public final boolean isPlaying()
    {
        if ((flags & 1 << 2/*playing*/) != 0) return true;
        else return false;
    }

    public final void setFrame(int id)
    {
        // Id 9 gives phase 1 and group 2.
        phase = (byte) (id % 4);
        group = (byte) (id / 4);
        loadFrame();
        // Step count from the header, so a 4-step frame has lastStep 3.
        lastStep = frame[5] - 1;
        if (speed < 0 && (flags & 4/*playing*/) != 0)
            seekStep(lastStep);
        else
            seekStep(0);
        timer = 0;
        loadBounds();
    }

    public final void setReversed()
    {
        flags |= 1 << 6;
    }

    public final void startAnimation(boolean offScreen)
    {
        // Sets play once, so update stops the animation at the end and returns true.
        flags |= 1 << 2/*playing*/ | 1 << 3/*once*/;
        if (offScreen) flags |= 1 << 5/*playOffScreen*/;
        if (speed < 0)
            seekStep(lastStep);
        else
            seekStep(0);
        timer = 0;
    }

    public final void playOnce()
    {
        startAnimation(true);
    }

    public final void start()
    {
        flags |= 1 << 2/*playing*/;
        // Clearing play once makes update wrap at the end.
        flags &= ~(1 << 3/*once*/);
        timer = 0;
        if (speed < 0)
            seekStep(lastStep);
        else
            seekStep(0);
    }

    public final void stop()
    {
        flags &= ~(1 << 2/*playing*/);
    }

    public final void setRepeat(boolean value)
    {
        // Without repeat the animation stops at its last step, as startAnimation plays it.
        if (value)
            flags &= ~(1 << 3);
        else
            flags |= 1 << 3;
    }

    public final int getFrameIndex()
    {
        return (group << 2) + phase;
    }

    public final void setSpeed(int speed)
    {
        this.speed = speed;
        // A sprite turned backward at step 0 jumps to its last step so it can run toward 0.
        if (speed < 0 && step == 0)
        {
            seekStep(lastStep);
        }
    }

    private void seekStep(int index)
    {
        step = index;
        // Skips the 6 header shorts and the part ids; with 2 parts, step 3 begins at 6 + 2 + 7 * 3
        // = 29.
        dataOffset = 6 + frame[4] + (3*frame[4] + 1)*step;
    }

    public final void setSelection(byte[] selection)
    {
        if (selection == null)
        {
            selectedCount = 0;
        } else
        {
            selectedCount = (byte) selection.length;
            // The selection must not be longer than selected, which has one entry per action after
            // action 0.
            for (int i = 0; i < selectedCount; i++)
                selected[i] = selection[i];
        }
        loadFrame();
    }

    public final void addSelection(int spriteId)
    {
        spriteId &= 0xFF;
        for (int i = 0; i < selectedCount; i++)
            if (selected[i] == spriteId)
                return;

        // Appends the new id and rebuilds the visible parts; ids already present are left alone.
        selected[selectedCount] = (byte) spriteId;
        selectedCount++;
        loadFrame();
    }

    public final void removeSelection(int spriteId)
    {
        spriteId &= 0xFF;
        for (int i = 0; i < selectedCount; i++)
        {
            if (selected[i] == spriteId)
            {
                selectedCount--;
                // Moves the last id into the gap, so the selection order is not kept.
                selected[i] = selected[selectedCount];
                loadFrame();
                return;
            }
        }
    }

    public final boolean hasSelection(int spriteId)
    {
        spriteId &= 0xFF;
        for (int i = 0; i < selectedCount; i++)
            if (selected[i] == spriteId)
                return true;

        return false;
    }

    public final Image getImage(int targetId)
    {
        Image image = null;
        int idx;
        // Uses the last part with that id and reads its image at the current step.
        if ((idx = findSlot(targetId & 0xFF)) == -1) return null;
        if ((idx = frame[dataOffset + idx*3 + 1]) != -1)
            image = images[idx];
        return image;
    }

    public final int frameDelta(int a, int b)
    {
        // Returns the y offset of part 27 minus that of part 23 at the current step, or 0 if
        // either part is missing.
        int idxA = findSlot(23);
        int idxB = findSlot(27);
        if (idxA == -1) return 0;
        if (idxB == -1) return 0;
        return frame[dataOffset + idxB*3 + 1 + 2] - frame[dataOffset + idxA*3 + 1 + 2];
    }

    private int findSlot(int spriteId)
    {
        int idx = -1;
        // A later match overwrites an earlier one, so the last part with the id is returned.
        short length = frame[4];
        for (int i = 0; i < length; i++)
        {
            if (frame[i + 6] == spriteId)
                idx = i;
        }
        return idx;
    }

    public final void setScale(int num, int den)
    {
        scaleNum = num;
        scaleDen = den;
    }

    public final void resetScale()
    {
        scaleNum = 1;
        scaleDen = 1;
    }

    public final void unionBounds(int sprite)
    {
        // Types 38 and 39 must have at least as many frames as the target type.
        int len = frameData[sprite].length;
        for (int i = 0; i < len; i++)
        {
            short sq1x = frameData[38][i][0];
            short sq1xp = (short)(frameData[38][i][0] + frameData[38][i][2]);
            short sq1y = frameData[38][i][1];
            short sq1yp = (short)(frameData[38][i][1] + frameData[38][i][3]);
            short sq2x = frameData[39][i][0];
            short sq2xp = (short)(frameData[39][i][0] + frameData[39][i][2]);
            short sq2y = frameData[39][i][1];
            short sq2yp = (short)(frameData[39][i][1] + frameData[39][i][3]);
            short minX = (sq1x < sq2x) ? sq1x : sq2x;
            short maxXp = (sq1xp > sq2xp) ? sq1xp : sq2xp;
            short minY = (sq1y < sq2y) ? sq1y : sq2y;
            short maxYp = (sq1yp > sq2yp) ? sq1yp : sq2yp;
            // The results are stored as bytes; width and height are read back with a 0 to 255
            // mask.
            frameData[sprite][i][0] = (byte) minX;
            frameData[sprite][i][1] = (byte) minY;
            frameData[sprite][i][2] = (byte) (maxXp - minX);
            frameData[sprite][i][3] = (byte) (maxYp - minY);
        }
        // frame refers to the same array in frameData, so a sprite of the updated type gets the
        // new bounds here.
        loadBounds();
    }
}
