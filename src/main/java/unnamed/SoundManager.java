/*
 * Loads nine sound resources when constructed and plays them through SoundPlayer, keeping the last
 * one started in a static field. Sound i comes from /res/i.mid, falling back to /res/i.jts with a
 * different type byte. The durations entries are copied into each player's volume, and playRepeat
 * compares these values so that a playing sound with a higher value, or sound 7 or 8, is not
 * interrupted.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class SoundManager
{
    public static SoundPlayer[] sounds = null;
    public static SoundPlayer current = null;
    public static int count = 0;
    public int[] durations = {5,6,5,9,9,9,7,10,9};
    
    public SoundManager(){ loadSounds(); }
    
    public final boolean loadSounds()
    {
        System.out.print("Loading sounds... ");
        boolean ok = true;
        
        count = 9;
        sounds = new SoundPlayer[count];
        byte[] data;
        
        for (int i = 0; i < count; i++)
        {
            // If neither file loads, null data is passed on, and the enabled check below then
            // reports errors.
            if ((data = loadBinary(i+".mid")) == null)
            {
                data = loadBinary(i+".jts");
                sounds[i] = new SoundPlayer(data,(byte)1);
            }
            else sounds[i] = new SoundPlayer(data,(byte)0);
            sounds[i].volume = durations[i];
        }
        
        data = null;
        System.gc();
        for (int i = count; --i >= 0;){ if (!sounds[i].enabled) ok = false;}
        
        String str = "success.";
        if (!ok) str = "errors.";
        System.out.println(str);
        return ok;
    }
    
    public final void play(int i){ playRepeat(i,1); }
    
    public final void playRepeat(int i, int rep)
    {
        // When soundFlags[0] is false, nothing plays.
        if (!GameThread.soundFlags[0]) return;
        boolean permit = true;
        
        // Example: while sound 3 (value 9) plays, a request for sound 0 (value 5) is refused, but
        // sound 4 (value 9) may start because equal values pass.
        if (current != null && current.isPlaying() && 
                (current.volume > sounds[i].volume ||
                 current == sounds[7] ||
                 current == sounds[8])) permit = false;
        
        if (permit)
        {
            sounds[i].play(rep);
            current = sounds[i];
        }
    }
    
    /**
     * Returns null when the resource is missing, because getResourceAsStream then gives null and
     * the read throws, which the catch below handles.
     */
    private byte[] loadBinary(String name)
    {
        try
        {
            System.gc();
            System.out.print("Loading binary '"+name+"'... ");
            InputStream in = null;
            byte[] data = null;
            in = getClass().getResourceAsStream("/res/"+name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int c;
            
            while((c = in.read()) != -1) bytes.write(c);
            data = bytes.toByteArray();
            bytes.close();
            bytes = null;
            System.gc();
            in.close();
            in = null;
            return data;
        }
        catch(Exception ex){ System.out.println("Error loading file: "+name); }
        return null;
    }
    
    public final void stopSound()
    {
        if (current != null)
        {
            current.stop(this);
            current = null;
            System.gc();
        }
    }
    
    public final void release()
    {
        stopSound();
        sounds = null;
        System.gc();
    }
}
