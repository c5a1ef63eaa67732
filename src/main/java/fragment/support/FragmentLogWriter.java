/*
 * A Writer that collects characters and logs each completed line with Log.d under the tag
 * "FragmentManager". flush and close also emit any unfinished line.
 */
package fragment.support;

import android.util.Log;

import java.io.Writer;

@Deprecated
public final class FragmentLogWriter extends Writer 
{
  public final StringBuilder buffer;
  public final String tag;
  
  public FragmentLogWriter()
  {
    StringBuilder stringBuilder = new StringBuilder(128);
    this.buffer = stringBuilder;
    this.tag = "FragmentManager";
  }
  
  public final void flushLine()
  {
    Object builder = this.buffer;
    // An empty buffer logs nothing, so consecutive newlines produce no blank log lines.
    if (((StringBuilder)builder).length() > 0)
    {
      Log.d(this.tag, builder.toString());
      builder = this.buffer;
      ((StringBuilder)builder).delete(0, ((StringBuilder)builder).length());
    }
  }
  
  @Override
  public final void close()
  {
    flushLine();
  }
  
  @Override
  public final void flush()
  {
    flushLine();
  }
  
  @Override
  public final void write(char[] chars, int offset, int count)
  {
    // count becomes the end index, so characters offset through offset+count-1 are processed; each
    // newline flushes instead of being stored.
    count += offset;
    int i = offset;
    while (i < count)
    {
      char c = chars[i];
      if (c == '\n')
      {
        flushLine();
      }
      else
      {
        StringBuilder builder = this.buffer;
        builder.append(c);
      }
      i++;
    }
  }
}
