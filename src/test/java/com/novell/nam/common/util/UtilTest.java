/*
 * Unit tests for the shared utility classes: duration and date formatting, including two threads
 * formatting at once, class-name and collection helpers, the deployment mode read from a system
 * property in a child JVM, and HTML table output.
 */
package com.novell.nam.common.util;

import static org.junit.Assert.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class UtilTest
{
    @Test
    public void durations()
    {
        // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1, so every unit from days down to
        // milliseconds shows once.
        assertEquals("1D 1H 1M 1S 1Ms", DateTimeUtil.getDuration(90061001));
        assertEquals("1M 1S ", DateTimeUtil.getDuration(61000));
        // The two-argument form gives the second value minus the first, so 3000 - 5000 yields a
        // negative 2 seconds.
        assertEquals("-2S ", DateTimeUtil.getDuration(5000, 3000));
        assertEquals("0:1:0", DateTimeUtil.getDuration(60000, "%H:%M:%S"));
        // Eight days stay in days and are not split into a week and a day.
        assertEquals("8D ", DateTimeUtil.getDuration(DateTimeUtil.MILLISECONDS_ONE_WEEK + DateTimeUtil.MILLISECONDS_ONE_DAY));
        // One month is taken as 30 days of 86400000 ms.
        assertEquals(2592000000L, DateTimeUtil.MILLISECONDS_ONE_MONTH);
        assertEquals(3000, DateTimeUtil.secondsToMillis(3));
    }

    @Test
    public void timeFormats() throws Exception
    {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so MARCH formats as "03".
        calendar.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        assertEquals("2026-03-04 05:06:07", DateTimeUtil.getTime(DateTimeUtil.DF_YMDHMS, calendar));
        assertEquals("03-04 05:06:07", DateTimeUtil.getTime(DateTimeUtil.DF_MDHMS, calendar.getTimeInMillis()));
        // The current time varies, so only the shape of the formatted string is checked.
        assertTrue(DateTimeUtil.getCurrentTime(DateTimeUtil.DF_YMDatHMSZ).matches("\\d{4}\\.\\d\\d\\.\\d\\d at \\d\\d:\\d\\d:\\d\\d \\d{4} .+"));

        // Two threads format through the one shared format.
        final AtomicInteger garbled = new AtomicInteger();
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++)
        {
            // Thread 0 formats epoch 0 and thread 1 formats 1e12 ms, so a result mixed from both
            // threads differs from either expected string.
            final long lTime = t * 1000000000000L;
            final String strExpected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lTime));
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 20000; i++)
                {
                    try
                    {
                        if (!strExpected.equals(DateTimeUtil.getTime(DateTimeUtil.DF_YMDHMS, lTime)))
                            garbled.incrementAndGet();
                    }
                    catch (RuntimeException e)
                    {
                        // An exception from a corrupted format counts the same as a wrong string.
                        garbled.incrementAndGet();
                    }
                }
            });
            threads[t].start();
        }
        // Joining before reading the counter makes sure all 40000 calls have been counted.
        for (Thread thread : threads)
            thread.join();
        assertEquals(0, garbled.get());
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void classUtil()
    {
        assertEquals("UtilTest", ClassUtil.extractJustClassName(UtilTest.class));
        // The package is stripped but the "$" of the nested class is kept.
        assertEquals("Map$Entry", ClassUtil.extractJustClassName(java.util.Map.Entry.class));
        assertEquals(Arrays.asList("a", "b"), ClassUtil.enumToList(new Vector<Object>(Arrays.asList("a", "b")).elements()));
        // An empty enumeration gives null, not an empty list.
        assertNull(ClassUtil.enumToList(Collections.emptyEnumeration()));

        // String, Integer and Long give three groups. The Integer values 1 and 3 must share one
        // group.
        ArrayList[] byClass = ClassUtil.seperateByClass(new ArrayList(Arrays.asList("a", 1, "b", 2L, 3)));
        assertEquals(3, byClass.length);
        int total = 0;
        for (ArrayList al : byClass)
        {
            for (Object o : al)
            {
                assertSame(al.get(0).getClass(), o.getClass());
            }
            total += al.size();
        }
        // A total of 5 shows no element was dropped or duplicated.
        assertEquals(5, total);
    }

    @Test
    public void deploymentModeFromItsSystemPropertyAndMain() throws Exception
    {
        // The test JVM sets no deployment-mode property, so this checks the default.
        assertEquals(DeploymentMode.MULTIPLE_MACHINES, DeploymentMode.getDeploymentMode());
        assertEquals("true\n", runMain("SingleMachine"));
        assertEquals("false\n", runMain("MAGAppliance"));
    }

    private static String runMain(String mode) throws Exception
    {
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "-D" + DeploymentMode.DEPLOYMENT_MODE + "=" + mode,
                DeploymentMode.class.getName()).redirectErrorStream(true).start();
        // The output is read before waitFor so the child cannot stall on a full pipe. Stderr is
        // merged in, so any error text breaks the match.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        return output;
    }

    @Test
    public void htmlTable()
    {
        // The cell text "<b>a</b>" is expected back unescaped.
        assertEquals("<table class=\"corp\">\n<tr><th>Head</th></tr>\n<tr><td><b>a</b></td><td>b</td></tr>\n</table>\n",
                HTMLUtil.getTableClassCorp(new String[][] { { "Head" } }, new String[][] { { "<b>a</b>", "b" } }));
    }
}
