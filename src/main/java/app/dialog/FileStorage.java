/*
 * Static helpers for an app's working files: a key=value config reader and writer, line-by-line
 * copy and character replacement through a ".trans" file, settings loading, shell command
 * execution, zip extraction, date formatting, nibble-packed digit decoding and a tab-separated
 * measurement reader. initPaths fills path fields of a_2 from the Android context, and the other
 * methods build their paths from those fields. writeConfig writes a temporary copy of the config
 * in the same directory and hands it to copyFile, which replaces the target and then deletes the
 * temporary. Many methods reset a_2.M2 to 0 on entry and set it to 99 when they catch an
 * exception. The two shell runners leave the exit code in a_2.shellExitCode and the first stderr
 * line in a_2.shellError.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import cz.selravex.apidi.a_2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileStorage {

	/* zapis/cteni textoveho konfiguracniho souboru
	 */

    public static String readConfig(String workDir, String key, String defValue, String cfgFile)
	{
		BufferedReader br;
		String rr;
		String[] s;
		String p, v;
		
		// Returns the value from the first line whose text before the first '=' equals key after
		// trimming, or defValue when no line matches or the file cannot be read; a null defValue
		// becomes "" so callers can compare the result without a null check.
		if (defValue == null)
			defValue = "";
		
		if (key == null)
			return defValue;
		
		// cfgfile = null -> vychozi konfiguracni soubor v pracovnim adresari
		if (cfgFile == null)
			cfgFile = workDir + "/apidi.cfg";
		else
			touchFile(cfgFile);
		
		// An explicit cfgFile is created empty first when missing, so reading it yields defValue;
		// the default apidi.cfg is not created, and its absence ends in a caught exception with
		// the same result.
		try
		{
			br = new BufferedReader(new FileReader(new File(cfgFile)));
			
			while ((rr = br.readLine()) != null)
			{
				rr = rr.trim();
				
				// Blank lines, '#' comments and lines with an empty key are skipped.
				if ((rr.length() == 0) || (rr.startsWith("#")) || (rr.startsWith("=")))
					continue;
				
				// The limit of 2 keeps any later '=' in the value, and only the key is trimmed:
				// the line " a = b=c " trims to "a = b=c", giving key "a" and value " b=c" with
				// its leading space.
				s = rr.split("=", 2);
				p = s[0].trim();
				v = s.length > 1 ? s[1] : "";
				
				if (p.equals(key))
				{
					br.close();
					return v;
				}
			}
			
			br.close();
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return defValue;
    }

    public static void writeConfig(String workDir, String key, String value, String cfgFile)
	{
		BufferedReader br;
		BufferedWriter bw;
		String rr;
		String tmp;
		String[] s;
		String p;
		boolean done;
		
		// A null key writes nothing, and a null value is stored as the empty entry "key=".
		if (key == null)
			return;
		
		if (value == null)
			value = "";
		
		// cfgfile = null -> vychozi konfiguracni soubor v pracovnim adresari
		if (cfgFile == null)
			cfgFile = workDir + "/apidi.cfg";
		else
			touchFile(cfgFile);
		
		// The temporary sits beside the config: for "/d/x/apidi.cfg" the last segment is cut off,
		// giving "/d/x/pomocny.txt"; a path without '/' gives just "pomocny.txt" in the process's
		// working directory.
		p = cfgFile.split("/")[cfgFile.split("/").length - 1];
		tmp = cfgFile.substring(0, cfgFile.length() - p.length()) + "pomocny.txt";
		
		try
		{
			br = new BufferedReader(new FileReader(new File(cfgFile)));
			bw = new BufferedWriter(new FileWriter(new File(tmp)));
			done = false;
			
			while ((rr = br.readLine()) != null)
			{
				rr = rr.trim();
				
				// Skipped lines are copied through in trimmed form, so indentation is not
				// preserved; every other kept line is also written trimmed.
				if ((rr.length() == 0) || (rr.startsWith("#")) || (rr.startsWith("=")))
				{
					bw.write(rr + "\n");
					continue;
				}
				
				// This split has no limit, but only the first piece is compared, so keys match as
				// in readConfig. Every line with the key is replaced, so duplicate entries all
				// take the new value.
				s = rr.split("=");
				p = s[0].trim();
				
				if (p.equals(key))
				{
					bw.write(key + "=" + value + "\n");
					done = true;
					
				} else
				{
					bw.write(rr + "\n");
				}
			}
			
			// A key found nowhere is appended at the end.
			if (!done)
			{
				bw.write(key + "=" + value + "\n");
			}
			
			br.close();
			bw.flush();
			bw.close();
			// copyFile moves the temporary's lines over cfgFile and deletes the temporary only
			// after the replacement succeeded; writeConfig gets no result back.
			copyFile(tmp, cfgFile);
			
			// pro jistotu zkontrolovat
			readConfig(workDir, key, null, cfgFile).equals(value);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    public static boolean linkNativeLibrary(Context context)
	{
		File fn;
		
		// When this library file is reachable through b1/lib, the link is taken to be in place and
		// no command runs.
		fn = new File(a_2.b1 + "/lib/lib__mylib__libandroid-support__so.so");
		
		if (fn.exists())
			return true;
		
		try
		{
			// Otherwise b1/lib is removed and recreated as a symbolic link to the current native
			// library directory, in one sh invocation run from c1; the exit code, and so the
			// result, is that of the final ln.
			a_2.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
			
			return runCommand("/system/bin/rm -f " + a_2.b1 + "/lib;/system/bin/ln -sf " + a_2.nativeLibraryDir + " " + a_2.b1 + "/lib", a_2.c1);
			
		} catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
    }

    public static void initWorkDir(String workDir)
	{
		// An absent zaznam.txt marks a fresh working directory: GraphExporter.restoreSnapshot is
		// called with a_2.k1 and 0, zaznam.txt is then created empty if it still does not exist,
		// and graf_0ct.jpg is removed.
		if (!new File(workDir + "/zaznam.txt").exists())
		{
			new GraphExporter(workDir).restoreSnapshot(a_2.k1, 0);
			
			touchFile(workDir + "/zaznam.txt");
			deleteFile(workDir + "/graf_0ct.jpg");
		}
		
		if (!new File(workDir + "/apidi.cfg").exists())
		{
			// The config is copied from the f1 directory with /system/bin/cp; touchFile afterwards
			// makes sure a file exists even if the copy failed, so later reads and writes of it
			// can open it.
			runSystemCommand("cp -f " + a_2.f1 + "/apidi.cfg " + workDir + "/apidi.cfg");
			touchFile(workDir + "/apidi.cfg");
		}
		
		if (!new File(workDir + "/apidi_plot.cfg").exists())
		{
			runSystemCommand("cp -f " + a_2.f1 + "/apidi_plot.cfg " + workDir + "/apidi_plot.cfg");
			touchFile(workDir + "/apidi_plot.cfg");
		}
		
		// Each seed key is written only when readConfig returns "", which covers both a missing
		// key and a key present with an empty value; each write is a full rewrite of apidi.cfg.
		if (readConfig(workDir, "00000", "", workDir + "/apidi.cfg").equals(""))
		{
			writeConfig(workDir, "00000", "Stanoviste", workDir + "/apidi.cfg");
		}
		
		if (readConfig(workDir, "99998", "", workDir + "/apidi.cfg").equals(""))
		{
			writeConfig(workDir, "99998", "Demo stanoviste", workDir + "/apidi.cfg");
		}
		
		if (readConfig(workDir, "99999", "", workDir + "/apidi.cfg").equals(""))
		{
			writeConfig(workDir, "99999", "Demo stanoviste", workDir + "/apidi.cfg");
		}
		
		if (readConfig(workDir, "HLAV_TXT_SOUBORU", "", workDir + "/apidi.cfg").equals(""))
		{
			writeConfig(workDir, "HLAV_TXT_SOUBORU", "STAN/CIS  DATUM CAS   [kg] ROZDIL TEPL", workDir + "/apidi.cfg");
		}
	}

	/*******************************************************************************************************
	 *	Files
	 ******************************************************************************************************/
	// zapis do docasneho souboru
	// zkopiruj na novo misto
	// smaz stary
    public static void copyFile(String src, String dst)
	{
		BufferedReader br;
		BufferedWriter bw;
		String rr;
		boolean ok;
		boolean ok2;
		
		// Copies src line by line into dst + ".trans", then deletes dst and renames the ".trans"
		// file onto it, so dst is never written in place. newLine() ends every line, including a
		// final line that had no line break in src.
		ok = false;
		ok2 = false;
		
		try
		{
			a_2.M2 = 0;
			
			// A missing src is created empty first, so the copy yields an empty dst instead of
			// failing.
			touchFile(src);
			
			br = new BufferedReader(new FileReader(new File(src)));
			touchFile(dst.concat(".trans"));
			
			bw = new BufferedWriter(new FileWriter(new File(dst.concat(".trans"))));
			
			while ((rr = br.readLine()) != null)
			{
				bw.write(rr);
				bw.newLine();
			}
			
			br.close();
			bw.flush();
			bw.close();
			
			ok = true;
			
			// If dst cannot be deleted or the rename fails, the ".trans" file stays beside dst and
			// src is kept.
			if (ok)
			{
				ok2 = false;
				
				if (deleteFile(dst))
					if (new File(dst.concat(".trans")).renameTo(new File(dst)))
						ok2 = true;
			}
			
			if (ok2)
			{
				ok = true;
				
			} else
			{
				ok = false;
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			a_2.M2 = 99;
		}
		
		if (!ok)
			return;
		
		// src is deleted only after a successful replacement and only when its path string differs
		// from dst; with equal paths the call just rewrites the file through the ".trans" copy.
		if (src.equals(dst) == false)
			deleteFile(src); // smaz PUVODNI soubor, je-li jiny nez zapsany
    }

    public static boolean replaceCharInFile(String src, String dst, char chs, char chd)
	{
		boolean ok;
		BufferedReader br;
		BufferedWriter bw;
		String rr;
		
		// Writes src into dst with every chs replaced by chd, through dst + ".trans" and the same
		// delete-then-rename step as copyFile; true means the replacement and the removal of a
		// distinct src both succeeded.
		ok = false;
		
		try
		{
			a_2.M2 = 0;
			
			// Same path with same character would change nothing, so it returns false untouched; a
			// missing or zero-length src also returns false and leaves dst alone.
			if ((src.equals(dst) == false) || (chs != chd))
			{
				if (new File(src).exists() && (new File(src).length() > 0))
				{
					br = new BufferedReader(new FileReader(new File(src)));
					touchFile(dst + ".trans");
					bw = new BufferedWriter(new FileWriter(new File(dst + ".trans")));
					
					while ((rr = br.readLine()) != null)
					{
						// With chs ',' and chd '.' the line "3,5\t2,0" becomes "3.5\t2.0".
						rr = rr.replace(chs, chd);
						
						bw.write(rr);
						bw.newLine();
					}
					
					br.close();
					bw.flush();
					bw.close();
					
					// zapis filtrovane hodnoty
					if (deleteFile(dst))
					{
						if (new File(dst + ".trans").renameTo(new File(dst)))
						{
							ok = true;
							
						} else
						{
							ok = false;
						}
					}else
					{
						ok = false;
					}
				}
				
			} else
			{
				ok = false;
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
			ok = false;
			a_2.M2 = 99;
		}
		
		if (ok == true)
		{
			// With a distinct src the result becomes deleteFile's, so a src that cannot be removed
			// turns a finished replacement into false.
			if (src.equals(dst) == false)
				ok = deleteFile(src);
			else
				ok = true;
		}
		
		return ok;
    }

    public static boolean loadSettings(String settingsFile)
	{
		BufferedReader br;
		String rr;
		String[] s;
		String p, v;
		
		try
		{
			a_2.M2 = 0;
			
			File f;
			
			f = new File(settingsFile);
			
			// A missing file is written with defaults by createDefaultSettings, which reads it
			// back through this method; the file then exists, so the recursion stops after one
			// extra call.
			if (f.exists() == false)
			{
				return createDefaultSettings(settingsFile);
			}
			
			// vychozi hodnoty pro chybejici polozky
			a_2.appMode = "Aktuální";
			// Together with appMode above, these defaults are set before reading, so a key absent
			// from the file keeps them, and the update server stays null unless its key appears.
			a_2.remind = "Ano";
			a_2.checkUpdates = "Ano";
			a_2.updateServer = null;
			
			br = new BufferedReader(new FileReader(f));
			
			while ((rr = br.readLine()) != null)
			{
				rr = rr.trim();
				
				if ((rr.length() == 0) || (rr.startsWith("#")) || (rr.startsWith("=")))
					continue;
				
				// Values are taken untrimmed after the first '='; "gc_pripominat=" sets remind to
				// "". Unknown keys are ignored and a repeated key keeps its last value.
				s = rr.split("=", 2);
				p = s[0].trim();
				v = s.length > 1 ? s[1] : "";
				
				if (p.equals("gc_rezim"))
				{
					a_2.appMode = s.length > 1 ? v : "";
					
				} else if (p.equals("gc_pripominat"))
				{
					a_2.remind = s.length > 1 ? v : "";
					
				} else if (p.equals("gc_aktualizace"))
				{
					a_2.checkUpdates = s.length > 1 ? v : "";
				} else if (p.equals("gc_server_aktualizaci"))
				{
					// A bare "gc_server_aktualizaci" without '=' leaves updateServer null, while
					// "gc_server_aktualizaci=" sets it to "".
					a_2.updateServer = s.length > 1 ? v : null;
				}
			}
			
			br.close();
			
			return true;
			
		} catch (Exception e)
		{
			e.printStackTrace();
			a_2.M2 = 99;
		}
		
		return false;
    }

    public static boolean createDefaultSettings(String settingsFile)
	{
		PrintStream dos;
		boolean ok;
		
		try
		{
			a_2.M2 = 0;
			
			// FileOutputStream truncates any existing content, so the file holds exactly the three
			// default lines; no update server line is written.
			touchFile(settingsFile);
			
			dos = new PrintStream(new BufferedOutputStream(new FileOutputStream(new File(settingsFile))));
			
			// vychozi nastaveni
			dos.format("gc_rezim=%s\n", "Aktuální");
			dos.format("gc_pripominat=%s\n", "Ano");
			dos.format("gc_aktualizace=%s\n", "Ano");
			
			dos.flush();
			dos.close();
			
			// The result is that of loadSettings on the new file, which also sets the three a_2
			// fields from it.
			ok = loadSettings(settingsFile);
			
			return ok;
			
		} catch (Exception e)
		{
			e.printStackTrace();
			a_2.M2 = 99;
		}
		
		return false;
    }

    public static boolean runCommand(String command, String _workDir)
	{
		Runtime r;
		Process process;
		BufferedReader br;
		String s;
		String[] st;
		ArrayList a;
		
		// The exit code starts at 255, so a failure to start or wait for the process, which is
		// only printed, gives a false result.
		a_2.shellExitCode = 255;
		a_2.shellError = "";
		
		try
		{
			r = Runtime.getRuntime();
			
			// The string goes through sh -c in _workDir, so ';', pipes and globs work; nothing is
			// prefixed to it, unlike runSystemCommandIn.
			process = r.exec(new String[]{ "sh", "-c", command }, null, new File(_workDir));
			
			a_2.shellExitCode = process.waitFor();
			
			br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			a = new ArrayList();
			
			while ((s = br.readLine()) != null)
				a.add(s);
			
			// Only the first stderr line is kept; a_2.shellError stays "" when stderr is empty.
			if (a.size() > 0)
			{
				st = (String[])a.toArray(new String[0]);
				a_2.shellError = st[0];
			}
			
			br.close();
			
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			a = new ArrayList();
			
			while ((s = br.readLine()) != null)
				a.add(s);
			
			if (a.size() > 0)
			{
				st = (String[])a.toArray(new String[0]);
				s = st[0];
			}
			
			br.close();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			
		} finally {
			
			// The return sits in finally, so the result depends only on the recorded exit code.
			return a_2.shellExitCode == 0;
		}
    }

    public static boolean runSystemCommand(String command)
	{
		// Runs in the directory held in a_2.c1, which initPaths sets to b1 + "/files".
		return runSystemCommandIn(command, a_2.c1);
    }

    public static boolean runSystemCommandIn(String command, String _workDir)
	{
		Runtime r;
		Process process = null;
		BufferedReader br;
		String s;
		String[] st;
		ArrayList a;
		
		// Same bookkeeping as runCommand: exit code preset to 255, first stderr line kept, true
		// only for exit code 0.
		a_2.shellExitCode = 255;
		a_2.shellError = "";
		
		// spousti prikaz z /system/bin
		try
		{
			r = Runtime.getRuntime();

			// The prefix applies only to the start of the string: "cp -f a b" runs "/system/bin/cp
			// -f a b", while a command after ';' or '|' is found through the shell's search path.
			process = r.exec(new String[]{ "sh", "-c", "/system/bin/" + command }, null, new File(_workDir));
			
			a_2.shellExitCode = process.waitFor();
			
			br = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			
			a = new ArrayList();
			
			while ((s = br.readLine()) != null)
				a.add(s);
			
			if (a.size() > 0)
			{
				st = (String[])a.toArray(new String[0]);
				a_2.shellError = st[0];
			}
			
			br.close();
			
			br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			a = new ArrayList();
			
			while ((s = br.readLine()) != null)
				a.add(s);
			
			if (a.size() > 0)
			{
				st = (String[])a.toArray(new String[0]);
				s = st[0];
			}
			
			br.close();
			
		} catch (Exception e)
		{
			e.printStackTrace();
			
		} finally {
			
			return a_2.shellExitCode == 0;
		}
    }

    public static void extractZip(String zipFile, String destinDir)
	{
		byte[] buf;
		ZipInputStream zis;
		ZipEntry ze;
		File fn;
		int count;
		String p;
		
		// Extracts every entry of zipFile under destinDir with 1024-byte buffers, after first
		// deleting one top-level directory named from the archive file name.
		buf = new byte[1024];
		
		// zachova strukturu zip archivu
		p = zipFile.split("/")[zipFile.split("/").length - 1].substring(6);
		
		// That name is the last path segment minus its first six characters, cut at the first
		// ".so" match and then at the first '_': "abcdefpkg_1.so" gives "pkg", so destinDir/pkg is
		// removed recursively. ".so" is a regex, so its dot matches any character, and a name
		// shorter than six characters throws here, outside any try.
		fn = new File(destinDir + "/" + p.split(".so")[0].split("_")[0]);
		
		deleteRecursively(fn);

		try
		{
			fn = new File(destinDir);
			
			if (!fn.isDirectory())
				fn.mkdirs();
			
			// If the directory cannot be made or the archive cannot be opened, the error is
			// printed and nothing is extracted.
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), 1024));
			
		} catch (Exception e)
		{
			e.printStackTrace();
			return ;
		}
		
		try
		{
			try
			{
				while ((ze = zis.getNextEntry()) != null)
				{
					p = destinDir + "/" + ze.getName();
					fn = new File(p);
					
					// Entries whose canonical path falls outside destinDir, such as names
					// containing "../", are skipped.
					if (!isInsideDirectory(fn, destinDir))
					{
						zis.closeEntry();
						continue;
					}
					
					if (!fn.getParentFile().exists())
						makeDirectory(fn.getParentFile());
					
					// A path that already exists is left as it is, so extraction never overwrites
					// a file or directory.
					if (fn.exists())
						continue;
					
					if (ze.isDirectory())
					{
						if (!fn.isDirectory())
							makeDirectory(fn);
						
						continue;
					}
					
					FileOutputStream fos = new FileOutputStream(p, false);
					BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
					
					try
					{
						while ((count = zis.read(buf, 0, 1024)) != -1)
						{
							bos.write(buf, 0, count);
						}
						
						zis.closeEntry();
						
					} finally {
						
						bos.flush();
						bos.close();
						
						// Each file is set to mode 0777 by /system/bin/chmod after it is closed,
						// even when writing failed, and the loop waits for chmod before the next
						// entry.
						Runtime.getRuntime().exec(new String[]{ "/system/bin/chmod", "0777", fn.getAbsolutePath() }).waitFor();
					}
				}
				
			} finally {
				
				zis.close();
			}
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    private static boolean isInsideDirectory(File fn, String dir) throws IOException
	{
		// Both paths are made canonical so "..", "." and symbolic links are resolved before the
		// prefix test.
		String base = new File(dir).getCanonicalPath();
		String target = fn.getCanonicalPath();
		
		// The trailing separator keeps a sibling such as "/data/appx" from matching base
		// "/data/app", and it also rejects an entry that resolves to the directory itself.
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		
		return target.startsWith(base);
    }

	/*******************************************************************************************************
	 *	Group: Export
	 ******************************************************************************************************/
    public static void deleteTextFilesWithPrefix(String dirName, String prefix)
	{
		File fn;
		String[] files;
		int i;
		
		try
		{
			fn = new File(dirName);
			
			// list() returns null when dirName is not a readable directory; the resulting
			// exception is caught and printed. Only names starting with prefix and ending in
			// ".txt" are deleted.
			files = fn.list();
			
			for (i = 0; i < files.length; i++)
			{
				if ((!files[i].startsWith(prefix)) || (!files[i].endsWith(".txt")))
					continue;
				
				deleteFile(dirName + "/" + files[i]);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	/*******************************************************************************************************
	 *	Group: Files
	 ******************************************************************************************************/
    public static void clearDirectory(String dirName)
	{
		runSystemCommandIn("rm -f ./*", dirName);
    }

	/*******************************************************************************************************
	 *	Group: Tools
	 ******************************************************************************************************/
    public static String formatDate(String dataFileName)
	{
		Calendar cal;
		String outdate;
		ConfigScanner lm;
		
		cal = new GregorianCalendar();

		// ConfigScanner is built over dataFileName, and its latestDate is treated as seconds since
		// the epoch, with 0 meaning no date.
		lm = new ConfigScanner(dataFileName, "");
		
		if (lm.latestDate == 0)
		{
			outdate = "--.--.--";
			
		} else
		{
			cal.setTimeInMillis(lm.latestDate * 1000l);
			
			// Day and month are unpadded and the year is printed as its offset from 2000, padded
			// to two digits, in the default time zone: day 5 in month index 2 gives "5.3."
			// followed by that offset.
			outdate = String.format("%d.%d.%02d", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR) - 2000);
		}
		
		return outdate;
    }

    public static String formatDateTime(long datetimeIn)
	{
		Calendar c;
		SimpleDateFormat sdf;
		String datetime;
		
		// The input is seconds since the epoch; 0 gives "", and other values use "d.M.yyyy HH:mm"
		// in the default time zone, with day and month unpadded and a 24-hour clock.
		if (datetimeIn == 0)
		{
			datetime = "";
			
		} else
		{
			c = new GregorianCalendar();
			c.setTimeInMillis(datetimeIn * 1000l);
			sdf = new SimpleDateFormat("d.M.yyyy HH:mm");
			
			datetime = sdf.format(c.getTime());
		}
		
		return datetime;
    }

    public static void makeDirectory(File fn)
	{
		// Missing ancestors are created first by recursion, so each of them also gets chmod 0777.
		if (!fn.getParentFile().exists())
			makeDirectory(fn.getParentFile());
		
		if (fn.exists())
			return ;
		
		// A directory that cannot be created throws RuntimeException; inside extractZip the outer
		// catch prints it and the extraction stops.
		if (!fn.mkdir())
			throw new RuntimeException("Nelze vytvorit adresar " + fn);
		
		try
		{
			// chmod is found through Runtime.exec's search path rather than /system/bin, and a
			// failure to run or wait for it is only printed.
			Process p = Runtime.getRuntime().exec("chmod 0777 " + fn.getAbsolutePath());
			
			try
			{
				p.waitFor();
				
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
		} catch (IOException e)
		{
			e.printStackTrace();
		}
    }

    public static int currentUnixTime()
	{
		Calendar ct;
		
		ct = new GregorianCalendar();
		
		// Milliseconds are truncated to whole seconds and cast to int.
		return (int)(ct.getTimeInMillis() / 1000l);
    }

    public static String formatYear(int year0)
	{
		Calendar ct;
		
		// Offsets beyond ±100 count as 0, so formatYear(-1) gives the previous year but
		// formatYear(500) the current one.
		if ((year0 > 100) || (year0 < -100))
			year0 = 0;
		
		ct = new GregorianCalendar();
		
		return Integer.toString(ct.get(Calendar.YEAR) + year0);
    }

    public static int endOfYearTime(int year)
	{
		Calendar ct;
		
    	ct = new GregorianCalendar();
		// set() keeps the current millisecond field, but dividing by 1000 drops it, so the result
		// is exactly 23:59:59 on December 31 of year in the default time zone, in seconds.
		ct.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
		
		return (int)(ct.getTimeInMillis() / 1000l);
    }

    public static boolean deleteRecursively(File fn)
	{
		// Children are deleted depth-first before the directory; the first failure stops the walk
		// and returns false, leaving the rest. A path that does not exist gives false from
		// delete().
		if (fn.isDirectory())
		{
			String[] children = fn.list();
			
			for (int i = 0; i < children.length; i++)
			{
				boolean success = deleteRecursively(new File(fn, children[i]));

                if (!success)
				{
					return false;
                }
            }
        }

        return fn.delete();
    }

    public static String typeLabel(int type)
	{
		// Only the three listed codes have labels; any other value gives "".
		switch (type)
		{
            case 128: {
                return "záznamník";
            }
            case 0: {
                return "váha";
            }
            case 129: {
                return "komunikátor";
            }
        }

        return "";
    }

    public static int hexDigitValue(char c)
	{
		// Only '0'-'9' and uppercase 'A'-'F' are recognised; lowercase letters and any other
		// character give -1.
		switch (c)
		{
            case '0': {
                return 0x0;
            }
            case '1': {
                return 0x1;
            }
            case '2': {
                return 0x2;
            }
            case '3': {
                return 0x3;
            }
            case '4': {
                return 0x4;
            }
            case '5': {
                return 0x5;
            }
            case '6': {
                return 0x6;
            }
            case '7': {
                return 0x7;
            }
            case '8': {
                return 0x8;
            }
            case '9': {
                return 0x9;
            }
            case 'A': {
                return 0xA;
            }
            case 'B': {
                return 0xB;
            }
            case 'C': {
                return 0xC;
            }
            case 'D': {
                return 0xD;
            }
            case 'E': {
                return 0xE;
            }
            case 'F': {
                return 0xF;
            }
            default: {
                return -1;
            }
        }
    }

    public static void initPaths(Context context)
	{
		try
		{
			// Fields guarded by a null check are set once; the derived paths below are recomputed
			// on every call from b1 and j1, and any exception on the way is only printed and skips
			// all later assignments.
			if (a_2.r1 == null)
				a_2.r1 = context.getApplicationInfo().packageName;
			
			// b1 is the canonical parent of the app's files directory, and it is assigned together
			// with a1, so it is only computed while a1 is null.
			if (a_2.a1 == null)
				a_2.b1 = (a_2.a1 = new File(context.getFilesDir(), "..").getCanonicalFile()).getCanonicalPath();
			
			if (a_2.nativeLibraryDir == null)
				a_2.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
			
			// j1 and o1 are subdirectories of the external storage root.
			if (a_2.j1 == null)
				a_2.j1 = Environment.getExternalStorageDirectory().getCanonicalPath() + "/SelraVex";

            if (a_2.o1 == null)
                a_2.o1 = Environment.getExternalStorageDirectory().getCanonicalPath() + "/Download";

			a_2.c1 = a_2.b1 + "/files";
			a_2.i1 = a_2.c1 + "/aktualizace";
			
			a_2.d1 = a_2.b1 + "/demo";
			a_2.e1 = a_2.b1 + "/demoarchive";
			
			a_2.f1 = a_2.b1 + "/batch";
			a_2.g1 = a_2.b1 + "/mylib";
			a_2.h1 = a_2.b1 + "/tmp";
			
			a_2.n1 = a_2.j1 + "/Export";
			a_2.k1 = a_2.j1 + "/Backup";
			a_2.l1 = a_2.j1 + "/Archive";
			a_2.m1 = a_2.j1 + "/Import";
			
			a_2.p1 = a_2.c1 + "/zaznam.txt";
			a_2.q1 = a_2.c1 + "/pomocny.txt";
			
			// A null or empty shownFolder falls back to c1.
			if (a_2.shownFolder == null)
				a_2.shownFolder = a_2.c1;
			
			if (a_2.shownFolder.equals(""))
				a_2.shownFolder = a_2.c1;
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    public static int[] parseHexBytes(String hexstr)
	{
		int[] simValue;
		int i;
		int pos;
		int hi, lo;
		int len;
		
		// Always returns eight values built from two characters each; characters past the end of
		// the string, including all of a null or empty input, count as 15.
		simValue = new int[8];
		
		if (hexstr == null)
			hexstr = "";
		
		len = hexstr.length();
		pos = 0;
		
		// kazdy bajt ze dvou znaku: nejprve dolni, pak horni pulbajt
		for (i = 0; i < 8; i++)
		{
			// The first character of each pair is the low nibble: "12" gives 2 * 16 + 1 = 33 for
			// the first byte and 15 * 16 + 15 = 255 for the other seven. An unrecognised character
			// contributes -1.
			lo = pos < len ? hexDigitValue(hexstr.charAt(pos)) : 15;
			pos++;
			hi = pos < len ? hexDigitValue(hexstr.charAt(pos)) : 15;
			pos++;
			simValue[i] = hi * 16 + lo;
		}
		
		return simValue;
    }

    public static String unpackDigits(int[] simVal, int at)
	{
		int i;
		StringBuffer r;

		r = new StringBuffer("");
		
		// Emits the low then the high nibble of up to eight bytes from simVal[at] as decimal
		// numbers, stopping at the first nibble equal to 15: {0x21, 0xF3} gives "1", "2", "3" and
		// stops at the high F, returning "123". A nibble from 10 to 14 is appended as two digits.
		// Without a 15 the loop reads simVal[at] to simVal[at + 7]; the 15 padding from
		// parseHexBytes serves as that stop.
		for (i = 0; i < 8; i++)
		{
			if ((simVal[at + i] & 0xF) == 0xF)
				break;
			
			r.append(simVal[at + i] & 0xF);
			
			if (((simVal[at + i] >> 4) & 0xF) == 0xF)
				break;
			
			r.append((simVal[at + i] >> 4) & 0xF);
		}
		
		return r.toString();
    }

    public static boolean hasStorageAccess()
	{
		// From API 30 the storageGranted flag alone is not enough:
		// Environment.isExternalStorageManager must also be true, and an exception from it counts
		// as no access. Below that the flag is the whole answer.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
		{
			// od Android 11 je navic nutny pristup ke vsem souborum
			try
			{
				return a_2.storageGranted && Environment.isExternalStorageManager();
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return false;
		}
		
		return a_2.storageGranted;
    }

    public static boolean readMeasurements(String fileName, int[] ya, int[][] values)
	{
		BufferedReader br;
		Calendar ct;
		File fn;
		String rr;
		String[] r;
		String[] s;
		String istr, rstr, tstr, hstr;
		String monstr, dstr, ystr, mistr, secstr;
		String varstr;
		int i, j, last;
		int miny, maxy;
		
		try
		{
			a_2.M2 = 0;
			
			ct = new GregorianCalendar ();
			
			fn = new File(fileName);
			
			// A missing file is created empty and every slot marked unused; ya is left untouched
			// in that case.
			if (!fn.exists())
			{
				fn.createNewFile();
				
				for (i = 0; i < values.length; i++)
				{
					values[i][0] = Integer.MAX_VALUE;
					values[i][1] = Integer.MAX_VALUE;
				}
				
				return true;
			}
			
			br = new BufferedReader(new FileReader(fn));
			
			// do nasledujicich hodnot propise maximalni hodnoty
			for (i = 0; i < values.length; i++)
			{
				// Integer.MAX_VALUE in columns 0 and 1 marks a slot no row filled; columns 2 to 4
				// of unused slots keep what the caller left there.
				values[i][0] = Integer.MAX_VALUE;
				values[i][1] = Integer.MAX_VALUE;
			}
			
			istr = null;
			rstr = null;
			tstr = null;
			hstr = null;
			// miny starts above and maxy below any real year, so a file without a valid row yields
			// ya = {3000, 0}.
			miny = 3000;
			maxy = 0;
			last = -1;
			monstr = dstr = ystr = mistr = secstr = null;
			
			while ((rr = br.readLine()) != null)
			{
				// Text from the first ';' on is dropped, and decimal commas become dots.
				if ((j = rr.indexOf(';')) > -1)
					rr = rr.substring(0, j); // jedna se o komentar
				
				rr = rr.replace(',', '.').trim();
				
				// The class is the range from space to '.' plus digits, tab, '/' and ':', so any
				// line with letters is skipped.
				if (!rr.matches("[ -.0123456789\t/:]*"))
				{
					continue;
				}
				
				// The row must have 4 or 5 tab-separated columns.
				r = rr.split("\t");
				
				// muze mit 4-5 sloupcu
				if ((r.length < 4) || (r.length > 5))
				{
					continue;
				}
				
				// The row is split again on space, tab, '/' and ':'; non-empty tokens are taken in
				// order as id, day, month, year, hour, minute, second, two readings and an
				// optional variant.
				s = rr.split("[ \t/:]");

				j = 0;
				varstr = null;
				
				for (i = 0; i < s.length; i++)
				{
					if (s[i].length() > 0)
					{
						switch (j)
						{
							case 0:		istr = s[i]; 	break;
							case 1:		dstr = s[i];	break;
							case 2:		monstr = s[i];	break;
							case 3:		ystr = s[i];	break;
							case 4:		hstr = s[i];  	break;
							case 5:		mistr = s[i];  	break;
							case 6:		secstr = s[i]; 	break;
							case 7:		rstr = s[i]; 	break;
							case 8:		tstr = s[i]; 	break;
							case 9:		varstr = s[i];	break;
						}
						
						j++;
					}
				}

				// After the decrement j is the index of the last token, so only rows with 9 or 10
				// tokens count: "7\t<d>/<m>/<y> <h>:<mi>:<s>\t25.5\t18.25" has four tab columns
				// and nine tokens.
				j--;
				
				if ((j < 8) || (j > 9))
					continue;

				// Slots form a ring: last wraps modulo values.length, so with more rows than slots
				// the oldest are overwritten, and the newest row sits at index last, which is not
				// returned.
				last++;
				last %= values.length;
				
				values[last][0] = Integer.parseInt(istr);
				
                // The time is read as local time, and the month is turned into Calendar's 0-based
                // index.
                ct.set(Integer.parseInt(ystr),
                        Integer.parseInt(monstr) - 1,
                        Integer.parseInt(dstr),
                        Integer.parseInt(hstr),
                        Integer.parseInt(mistr),
                        Integer.parseInt(secstr));
				
				// zaokrouhleno na celou hodinu
				i = (int)(ct.getTimeInMillis() / 3600000l * 3600l);
				
				// Column 1 holds seconds since the epoch truncated to the hour by dividing the
				// milliseconds by 3600000 and multiplying by 3600, so 14:30:00 and 14:59:59 both
				// store 14:00:00.
				values[last][1] = i;
				
				j = ct.get(Calendar.YEAR);
				
				if (j < miny) miny = j;
				if (j > maxy) maxy = j;
				
				// The readings are stored as rounded scaled integers, the first times 10 and the
				// second times 100, so 25.5 becomes 255 and 18.25 becomes 1825.
				i = Math.round(Float.parseFloat(rstr) * 10.0f);
				values[last][2] = i;
				
				i = Math.round(Float.parseFloat(tstr) * 100.0f);
				values[last][3] = i;
				
				// The optional tenth token is reduced modulo 8; without it column 4 is 0.
				if (varstr != null)
					values[last][4] = Integer.parseInt(varstr) % 8;
				else
					values[last][4] = 0;
			}
			
			br.close();
			
			ya[0] = miny;
			ya[1] = maxy;
			
		} catch (Exception e)
		{
			// A token that does not parse, such as "1.2.3" as a reading, ends the whole read with
			// false and a_2.M2 = 99, keeping the slots filled so far.
			e.printStackTrace();
			a_2.M2 = 99;
			return false;
		}
		
		return true;
    }

    public static boolean deleteFile(String fileName)
	{
		File fn;
		
		try
		{
			a_2.M2 = 0;
			
			// A missing file counts as deleted and gives true; only a failed delete of an existing
			// file gives false, with a_2.M2 set to 7.
			if ((fn = new File(fileName)).exists())
			{
				if (!fn.delete())
				{
					a_2.M2 = 7;
					
					return false; // soubor se nepodarilo smazat
				}
			}
			
			return true;
			
		} catch (Exception e)
		{
			e.printStackTrace();
			a_2.M2 = 99;
		}
		
		return false;
    }

    public static boolean fileExists(String fileName)
	{
		return new File(fileName).exists();
    }

    public static boolean isEmptyFile(String fileName)
	{
		File fn;
		
		fn = new File(fileName);
		
		// A missing file is not counted as empty, so the result is false.
		return fn.exists() && fn.length() == 0;
    }

    public static void touchFile(String fileName)
	{
		File fn;
		
		// Creates an empty file only when nothing exists there; parent directories are not created
		// and a failure is only printed, so callers then meet the missing file when they open it.
		if (!fileExists(fileName))
		{
			try
			{
				fn = new File(fileName);
				
				fn.createNewFile();
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }

    public static boolean compareFiles(String file1, String file2)
	{
		// cmp -s prints nothing and exits 0 only for identical contents, so true means the files
		// match; differing contents, a missing file or a failed run all give false.
		return runSystemCommand("cmp -s " + file1 + " " + file2);
    }

}
