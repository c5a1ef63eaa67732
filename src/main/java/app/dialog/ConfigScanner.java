/*
 * Scans one directory once, in the constructor, and publishes what it finds as public arrays. Each
 * file named like 00042.cfg becomes one entry across five parallel arrays that share an index,
 * with its value read through FileStorage.readConfig. Files named data*.txt are read line by line,
 * and the newest date found on lines that start with a digit is kept in latestDate. Files are
 * visited in sorted order, so array entries follow file-name order.
 */
package app.dialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ConfigScanner
{
    /**
     * Passed to every readConfig call; a null argument becomes an empty string.
     */
    public final String label;

    /**
     * Parallel arrays: index i in each of them describes the same .cfg file. After the constructor
     * they are arrays, empty when nothing matched.
     */
    public String cfgFileNames[];
    public String cfgIds[];
    public int    cfgNumbers[];
    public String cfgValues[];
    public String cfgDescriptions[];

    /**
     * Newest date found in data*.txt lines, in seconds since the epoch; 0 when the directory is
     * missing or no line yields a date in range.
     */
    public int latestDate;


    /* Vstupem je název adresáře, v němž se číselné *.cfg soubory hledají, a řetězec předávaný při čtení konfigurace (null = prázdný). */
    
    public ConfigScanner (String dir, String lb )
    {
        label = (null == lb) ? "" : lb;
        this.cfgFileNames    = null;
        this.cfgIds          = null;
        this.cfgNumbers      = null;
        this.cfgValues       = null;
        this.cfgDescriptions = null;
        
        //Hledání nejmladšího denního záznamu v souborech data*.txt
        this.latestDate = 0;
        
        //Abychom netrávili čas znovuvytvářením celendáře pro každé datum, vytvoříme si ho jednou
        //vně cyklu a budeme ho jenom měnit funkcí set, pokud jsme získali datum ze souboru.
        Calendar c = new GregorianCalendar();
        int day, mon, year;
        //--------------------------------------------
        
        //Seznamy, které budeme postupně přidávat
        ArrayList <String>  names = new ArrayList <> ();
        ArrayList <String>  ids   = new ArrayList <> ();
        ArrayList <Integer> nums  = new ArrayList <> ();
        ArrayList <String>  vals  = new ArrayList <> ();
        ArrayList <String>  descs = new ArrayList <> ();
        
        ArrayList <String>  datNames = new ArrayList <> ();
        
        
        //Projít všechny soubory v konfiguračním (zvoleném) adresáři.
        if(FileStorage.fileExists(dir))
        {
            // listFiles returns null when dir is not a directory or cannot be read, hence the null
            // check below.
            File list[] = new File(dir).listFiles();
            
            if (list != null)
            {    
                // Files are ordered by path name, which fixes the order of entries in the output
                // arrays.
                Arrays.sort (list);
                
                for (File f : list)
                {    
                    String name = f.getName();
                    // Splits on literal dots; item[0] is the text before the first dot.
                    String item[] = name.split("[.]");
                    
                    // Example: 00042.cfg passes (nine characters, digits before the first dot) and
                    // gives id "00042" and number 42; 42.cfg fails the length check.
                    if (f.isFile()
                     && name.endsWith(".cfg")       // jenom .cfg
                     && name.length() == 9          // s 5 znaky před .cfg
                     && item[0].matches("[0123456789]*")) // jenom s číslicemi před .
                    { 
                        names.add(name); 
                        ids.add(item[0]);
                        // Leading zeros are dropped in the number but kept in the id.
                        nums.add(Integer.parseInt(item[0]));
                        vals.add(FileStorage.readConfig(dir, item[0], label, dir + "/" + "apidi.cfg"));
                        String valDescription = FileStorage.readConfig(dir, item[0], label, dir + "/" + "apidi.cfg");
                        // The description is the id, a space, then the text read for that id.
                        descs.add(item[0] + " " + valDescription);
                    }
                    
                    
                    if (f.isFile()
                     && name.startsWith("data")     // jenom to, co má začátek data a
                     && name.endsWith(".txt"))        // konec .txt
                    { 
                        datNames.add(name); 
                        try
                        {
                            BufferedReader br  = new BufferedReader(new FileReader(f));
                            String         rl  = null;
                            int            date;
                            
                            while ((rl = br.readLine()) != null)
                            {
                                rl = rl.trim();
                                // Only non-empty lines that start with a digit count as records;
                                // their second space-separated field is read as a date of the form
                                // dd.mm.yy.
                                if (rl.length() != 0 && Character.isDigit(rl.charAt(0)))
                                {
                                    String text[] = rl.split(" ");
                                    String dateStr = text[1].trim();
                                    
                                    // Example: field "05.03.24" gives day 5, month index 2
                                    // (Calendar months start at 0) and year 2024.
                                    day  = Integer.parseInt (dateStr.substring(0, 2));
                                    mon  = Integer.parseInt (dateStr.substring(3,5))-1;
                                    year = Integer.parseInt (dateStr.substring(6,8))+2000;

                                    // This is a range check only; a day such as 31 in a 30-day
                                    // month still passes, and the lenient calendar rolls it into
                                    // the next month.
                                    if (day >= 1 && day <= 31 && mon >= 0 && mon <= 11 && year >= 2000 && year <= 2099)
                                    {
                                        // Only the date fields change; the time of day stays as it
                                        // was when the calendar was created, so all dates from one
                                        // scan share it and compare consistently.
                                        c.set(year, mon, day);    // musí být validní datum! 
                                        date = (int) (c.getTimeInMillis() / 1000);

                                        if (date > latestDate) // jestli je novější, tak si ji zapamatuji
                                        {
                                            latestDate = date;
                                        }    
                                    } 
                                }
                            }
                            br.close();
                        }
                        catch(Exception ex)
                        {
                            // Any exception, including a malformed date field, ends reading of
                            // that one file; the loop goes on with the next file, and latestDate
                            // keeps what was found so far.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        
        cfgFileNames = names.toArray(new String[]{});
        cfgIds = ids.toArray(new String[]{});
        // Copied by hand, since toArray cannot produce a primitive int array.
        cfgNumbers = new int[nums.size()];    
        for(int t = 0; t < cfgNumbers.length; t++)
        {
            cfgNumbers[t] = nums.get(t);
        }
        cfgValues = vals.toArray(new String[]{});
        cfgDescriptions = descs.toArray(new String[]{});
    }


}
