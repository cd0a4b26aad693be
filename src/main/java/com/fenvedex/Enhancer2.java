/*
 * Command-line front end that turns arguments into input files and class names, loads them into a
 * ClassPathLoader, runs each ClassEnhancerTask through its phases, and then writes the rewritten
 * class files or defines them in the context class loader. main creates an instance, and run calls
 * init, setClassLoader and enhance in that order. enhance can also be called directly with
 * forDynamic set; classes are then defined in memory and no report is printed. Options parsed by
 * init live in instance fields, except jdoTck and noWarn, which are static.
 */
package com.fenvedex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOException;

/**
 * The main class of the ObjectDB Enhancer. It is usually invoked from 
 * the command line with options followed by input files.
 */
public final class Enhancer2 
{
    static boolean jdoTck;      // a flag indicating jdotck behavior

    /**
     * Receives arguments that match no file, as class names, and run passes it to
     * registry.scanMatching.
     */
    private ClassFilter sources = new ClassFilter();

    /**
     * run always replaces this with the thread's context class loader before enhancing, even after
     * -cp has cleared it.
     */
    ClassLoader classLoader;
    private String classPath;
    private boolean recursive;
    /**
     * Holds only .class, .jdo, .zip or .jar files, as enforced by addInputFile.
     */
    private List/*<File>*/ inputFiles = new ArrayList(16);
    /**
     * Rebuilt by each enhance call; holds just the tasks whose enhance returned true, and is what
     * writeClasses and defineClasses output.
     */
    private List/*<ClassEnhancerTask>*/ enhancedClasses = new ArrayList(32);


    private String outputDir;

    /**
     * Replaced by each enhance call; getRegistry returns null before the first call.
     */
    private ClassPathLoader registry;
    private TypeResolver enhanceContext;

    private BytecodeAnalyzer classState;
    private ClassEnhancer fieldEnhancer;
    private MethodEnhancer persistenceEnhancer;
    private ClassDefiner classDefiner;

    /**
     * Cleared by -x and handed to each new TypeResolver.
     */
    private boolean dynamicChecks = true;
    /**
     * Inverted when passed to MethodEnhancer, so -noopt switches its optimization flag off.
     */
    private boolean noOptimize;         // -noopt
    public static boolean noWarn;       // -nowarn
    private boolean noWrite;            // -nowrite
    private boolean noVerbose;          // -noverbose

    private boolean reportDisabled;
    /**
     * Passed to ClassPathLoader; set only through setValidateClasses, since init has no option for
     * it.
     */
    private boolean validateClasses;

    //###########################################################################
    //##  Configuration Methods
    //###########################################################################

    public void disableReport()
    {
        reportDisabled = true;
    }

    public void setValidateClasses()
    {
        validateClasses = true;
    }

    //###########################################################################
    //##  Main Sequence
    //###########################################################################

    public ClassPathLoader getRegistry()
    {
        return registry;
    }

    public static void main(String[] args)
    {
        // Print usage information on no arguments
        if (args.length == 0)
        {        
            // Placeholders in the usage text are filled with the release year and product name
            // before printing.
            String usage = FileUtil.readResource("com/fenvedex/ecode/usage.txt", null);
            usage = usage.replaceAll("\\<\\$year\\>", ObjectDbInfo.getReleaseYear());
            usage = usage.replaceAll("\\<\\$version\\>", ObjectDbInfo.getProductName());
            System.out.println(usage);
            return;
        }

        // Create a new instance and run
        new Enhancer2().run(args);
    }

    private void run(String[] args)
    {
        try
        {
            init(args);
            // Passing null selects the thread's context class loader, overriding whatever init
            // left.
            setClassLoader(null);
            // false makes enhance write files and print the report instead of defining classes.
            enhance(sources, inputFiles, false);
        }
        catch(IllegalArgumentException e)
        {
            // Argument and JDO errors print only their message; any other throwable is also logged
            // as fatal first.
            System.out.println("[ObjectDB Enhancer Error] " + e.getMessage());
        }
        catch(JDOException e)
        {
            System.out.println("[ObjectDB Enhancer Error] " + e.getMessage());
        }
        catch(Throwable e)
        {
            Logger.getRoot().logFatal(e);
            System.out.println("[ObjectDB Enhancer Error] " + e.getMessage());
        }
    }

    private void init(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.charAt(0) == '-')     // an option
            {
                // Options match case-insensitively, and the lowered form is what error messages
                // show.
                String option = arg.toLowerCase();
                if (option.equals("-cp"))       // class path
                {
                    classLoader = null;
                    // The pre-increment consumes the next argument as the value, so the loop skips
                    // it; requireArgument fails if the option is last.
                    classPath = requireArgument(args, option, ++i);
                }
                else if (option.equals("-d"))   // output directory
                {
                    outputDir = requireArgument(args, option, ++i);
                }
                else if (option.equals("-s"))
                {
                    recursive = true;
                }
                else if (option.equals("-noopt"))
                {
                    noOptimize = true;
                }
                else if (option.equals("-nowarn"))
                {
                    noWarn = true;
                }
                else if (option.equals("-nowrite"))
                {
                    noWrite = true;
                }
                else if (option.equals("-noverbose"))
                {
                    noVerbose = true;
                }
                else if (option.equals("-jdotck"))
                {
                    jdoTck = true;
                }
                else if (option.equals("-x"))
                {
                    dynamicChecks = false;
                }
                else
                {
                    throw new IllegalArgumentException("Unknown option - '" + option + "'.");
                }
            }
            else
            {
                // An argument that names no file and matches nothing is retried as a class name;
                // sources.add returning false makes it an error.
                if (0 == addFiles(arg))
                {
                    // The argument is not a file name but could be a Java class name
                    if (!sources.add(arg))
                    {
                        throw new IllegalArgumentException("File '" + arg + "' has not been found.");
                    }
                }
            }
        }
    }

    /**
     * Sets the class loader to use internally.
     * If loader is null then the thread's current context class loader is used.
     */
    public void setClassLoader(ClassLoader loader)
    {
        if (loader != null)
        {
            classLoader = loader;
        }
        else
        {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
    }

    private String requireArgument(String[] args, String option, int i)
    {
        if (i >= args.length)
        {
            throw new IllegalArgumentException(
                "Argument is missing for the '" + option + "' option.");
        }
        return args[i];
    }

    private int addFiles(String arg)
    {
        File file = new File(arg);
        // Only the last path element is treated as a pattern; the parent part is used literally as
        // the directory to list.
        if ((arg.indexOf("?") >= 0) || (arg.indexOf("*") >= 0))
        {
            File dir;
            String base = file.getParent();
            if (base != null)
            {
                dir = new File(base);
            }
            else
            {
                dir = new File(".");
            }
            String[] subs = dir.list();
            // A directory that cannot be listed counts as empty.
            int length = (subs != null) ? subs.length : 0;
            String name = file.getName();
            int count = 0;
            // *.class is matched by suffix directly; any other pattern goes through wildcardMatch
            // against each directory entry.
            if (name.equals("*.class"))         // [com/acme/]*.class
            {
                for (int i = 0; i < length; i++)
                {
                    if (subs[i].endsWith(".class"))
                    {
                        addInputFile(new File(dir, subs[i]));
                        count++;
                    }
                }
            }
            else
            {
                char[] pattern = name.toCharArray();
                for (int i = 0; i < length; i++)
                {
                    if (ObjectDbInfo.wildcardMatch(pattern, 0, subs[i].toCharArray(), 0))
                    {
                        addInputFile(new File(dir, subs[i]));
                        count++;
                    }
                }
            }
            if (recursive)
            {
                for (int i = 0; i < length; i++)
                {
                    String subdir = dir + File.separator + subs[i];
                    if ((new File(subdir).isDirectory()))
                    {
                        count += addFiles(subdir + File.separator + name);
                    }
                }
            }
            return count;
        }
        else if (file.exists())
        {
            // An existing path without wildcards is added directly and counts as one.
            addInputFile(file);
            return 1;
        }
        else 
        {
            return 0;
        }
    }

    private void addInputFile(File file)
    {
        String name = file.getName();
        // Only the suffix is checked; a matched wildcard entry with any other suffix aborts
        // parsing with an error rather than being skipped.
        if (name.endsWith(".class") || name.endsWith(".jdo") ||
            name.endsWith(".zip") || name.endsWith(".jar"))
        {
            inputFiles.add(file);
        }
        else
        {
            throw new IllegalArgumentException("File type of '" + 
                file.getAbsolutePath() + "' is not supported.");
        }
    }

    //###########################################################################
    //##  Enhancer Front-End Methods
    //###########################################################################

    public void enhance(ClassFilter filter, List files, boolean forDynamic) 
    {   
        // Load and analyze all classes
        registry = new ClassPathLoader(classLoader, classPath, validateClasses);
        // Loads every matching class first, so superclass lookups in the later phases can find
        // their entries.
        registry.scanMatching(filter, files);

        // Enhance classes
        enhancedClasses.clear();
        classState = new BytecodeAnalyzer();
        fieldEnhancer = new ClassEnhancer(classState);
        // Both enhancers share one fresh BytecodeAnalyzer per call.
        persistenceEnhancer = new MethodEnhancer(classState, !noOptimize);
        boolean anyEnhanceable = false;
        ClassEnhancerTask[] entries = registry.getLoadedEntries();
        // All superclass chains are resolved before any other phase because createFields reads
        // persistentSuper and enhance reads rootName of each entry.
        for (int i = entries.length; i-- > 0;)
        {
            entries[i].resolveSuperclasses(registry);
            if (entries[i].isEnhanceable())
            {
                anyEnhanceable = true;
            }
        }
        // With no enhanceable entry the remaining phases are skipped and no TypeResolver is
        // created.
        if (anyEnhanceable)
        {
            // Serial version UIDs are taken for all entries before the enhance loop below modifies
            // any class file.
            for (int i = entries.length; i-- > 0;)
            {
                entries[i].computeSerialVersion(registry);
            }
            enhanceContext = new TypeResolver(registry, dynamicChecks);
            
            for (int i = entries.length; i-- > 0;)
            {
                entries[i].createFields(enhanceContext);
            }

            for (int i = entries.length; i-- > 0;)
            {
                // Only entries whose enhance returns true, which requires them to be enhanceable,
                // are saved later.
                if (entries[i].enhance(enhanceContext, persistenceEnhancer, fieldEnhancer))
                {
                    enhancedClasses.add(entries[i]);
                }
            }
        }

        // Save results
        if (forDynamic)
        {
            // Dynamic mode defines the classes and prints no report.
            defineClasses();
        }
        else
        {
            // With -nowrite classes are still enhanced in memory and the report is still printed.
            if (!noWrite)
            {
                writeClasses();
            }
            if (!reportDisabled)
            {
                int pcCount = 0;
                int enhancedPcCount = 0;
                int pcAwareCount = 0;
                int enhancedPcAwareCount = 0;
                ArrayList pcNames = new ArrayList();
                ArrayList enhancedPcAwareNames = new ArrayList();

                for (int i = entries.length; i-- > 0;)
                {
                    ClassEnhancerTask entry = entries[i];
                    String qname = null;
                    // qname stays null with -noverbose and the name lists stay empty, so
                    // printSummary prints counts only.
                    if (!noVerbose && entry.isEnhanceable())
                    {
                        qname = entry.getClassFile().getClassName().toString();
                    }
                    if (entry.hasMetadata())      /// is persistence capable
                    {
                        if (entry.isEnhanceable())
                        {
                            enhancedPcCount++;
                            
                            if (!noVerbose)
                            {
                                pcNames.add(qname);
                            }
                        }
                        else
                        {
                            pcCount++;
                        }
                    }
                    else      /// is persistence aware
                    {
                        if (entry.isEnhanceable())
                        {
                            enhancedPcAwareCount++;
                            if (!noVerbose)
                            {
                                enhancedPcAwareNames.add(qname);
                            }
                        }
                        else
                        {
                            pcAwareCount++;
                        }
                    }
                }

                // The header and the trailing blank line appear only when at least one class was
                // enhanced.
                if ((enhancedPcCount > 0) || (enhancedPcAwareCount > 0))
                {
                    System.out.println("[ObjectDB Enhancer]");
                }
                if (enhancedPcCount > 0) 
                {
                    printSummary("capable", enhancedPcCount, pcNames);
                }
                if (enhancedPcAwareCount > 0)
                {
                    printSummary("aware", enhancedPcAwareCount, enhancedPcAwareNames);
                }
                if ((enhancedPcCount > 0) || (enhancedPcAwareCount > 0))
                {
                    System.out.println();
                }
            }
        }
    }
    
    private static void printSummary(String pcTypeDesc, int count, ArrayList names) 
    {
        // For count 1 and capable this prints 1 persistence capable class has been enhanced; a
        // count of 3 uses classes have.
        System.out.print(count + " persistence " + pcTypeDesc + " " + 
            ((count == 1) ? "class has" : "classes have") + " been enhanced");
        if (!names.isEmpty())
        {
            System.out.println(":");
            // Sorts the caller's list in place, ignoring case.
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (Iterator iter = names.iterator(); iter.hasNext();)
            {
                System.out.println("    " + iter.next());
            }
        }
        else
        {
            // Ends the summary line when no names were collected.
            System.out.println();
        }
    }

    //###########################################################################
    //##  Saving Enhanced Code
    //###########################################################################

    private void writeClasses()
    {
        for (Iterator iter = enhancedClasses.iterator(); iter.hasNext();)
        {
            ClassEnhancerTask task = (ClassEnhancerTask) iter.next();
            try
            {
                OutputStream stream = null;
                
                // A file target, from -d or the original location, takes priority over the task's
                // URL connection.
                File file = getOutputFile(task);
                if (file != null)
                {
                    stream = new FileOutputStream(file);
                }
                else
                {
                    URLConnection connection = task.getConnection();
                    if (connection != null)
                    {
                        stream = connection.getOutputStream();
                    }
                }

                // Closing in finally releases the stream even when write fails.
                if (stream != null)
                {
                    try
                    {
                        task.getClassFile().write(stream);
                    }
                    finally
                    {
                        stream.close();
                    }
                }
                else
                {
                    // With neither a file nor a connection the class cannot be written back, and
                    // the first such class stops the loop.
                    throw new IllegalArgumentException("Cannot enhance class in a jar file (" + 
                        task.getClassFile().getClassName() + ").");
                }
            }
            catch(IOException e)
            {
                // An IOException stops the loop; classes before it have already been written.
                throw Logger.newUserException("Error writing class file of class '" + 
                    task.getClassFile().getClassName(), e);
            }
        }
    }

    private File getOutputFile(ClassEnhancerTask task)
    {
        // With -d out, internal name com/acme/Customer and backslash as separator, the file is
        // out\com\acme\Customer.class, and out\com\acme is created if missing.
        if (outputDir != null)
        {
            // Resolve the file in the output directory
            ByteString path = task.getClassFile().getInternalName();
            if (File.separatorChar != '/')
            {
                path = path.replace('/', File.separatorChar);
            }
            
            // Create the file object and ensure its parent directory
            File file = new File(outputDir, path + ".class");
            // file always has a parent here because it was built under outputDir.
            File parentDir = new File(file.getParent());
            if (!parentDir.exists())
            {
                // mkdirs also creates missing intermediate directories; failure is reported as an
                // argument error.
                if (!parentDir.mkdirs())
                {
                    throw new IllegalArgumentException("Cannot make directory '" + parentDir + "'.");
                }
            }

            return file;
        }
        else
        {
            // Reuse the original file name location
            return task.getFile();
        }
    }

    private void defineClasses()
    {
        for (Iterator iter = enhancedClasses.iterator(); iter.hasNext();)
        {
            ClassEnhancerTask task = (ClassEnhancerTask) iter.next();
            try
            {
                // Each class is serialized to memory and defined on its own; the first failure
                // stops the loop, leaving earlier classes defined.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                try
                {
                    task.getClassFile().write(stream);
                    // The reflective lookup in ClassDefiner is done once and reused by later
                    // calls.
                    if (classDefiner == null)
                    {
                        classDefiner = new ClassDefiner();
                    }
                    classDefiner.load(stream.toByteArray());
                }
                finally
                {
                    stream.close();
                }
            }
            catch(Exception e)
            {
                throw Logger.newUserException("Error loading class '" + 
                    task.getClassFile().getClassName()  + "'", e);
            }
        }
    }

    /**
     * Reaches the protected ClassLoader.defineClass(String, byte[], int, int) and
     * resolveClass(Class) by reflection, looked up on java.lang.ClassLoader and made accessible in
     * the constructor.
     */
    private final class ClassDefiner
    {
        /**
         * Passed as the int offset argument of defineClass; zero means the bytes are read from the
         * array's start.
         */
        private Integer protectionDomain = new Integer(0);

        private Method defineClassMethod;
        private Method resolveClassMethod;

        /**
         * Filled from the static Class caches, loading each on first use.
         */
        private Class[] defineParamTypes = new Class[]
        {
            (stringClass == null) ?
                (stringClass = classForName("java.lang.String")) : stringClass,
            (byteArrayClass == null) ? 
                (byteArrayClass = classForName("[B")) : byteArrayClass,
            int.class, 
            int.class
        };
        private Class[] resolveClassParamTypes = new Class[]
        {
            (classClass == null) ? (classClass = classForName("java.lang.Class")) : classClass
        };

        ClassDefiner() throws Exception
        {
            Class loaderClass = (classLoaderClass == null) ?
                (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass;

            defineClassMethod = loaderClass.getDeclaredMethod("defineClass", defineParamTypes);
            resolveClassMethod = loaderClass.getDeclaredMethod("resolveClass", resolveClassParamTypes);

            // Both methods are protected, so access must be enabled before invoking them on
            // another loader.
            defineClassMethod.setAccessible(true);
            resolveClassMethod.setAccessible(true);
        }

        void load(byte[] code) throws Exception
        {
            // Classes go into the current thread's context class loader, not into the classLoader
            // field.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // A null name lets defineClass take the class name from the bytes, and the length
            // argument makes the whole array one class.
            Class enhancedClass = (Class) defineClassMethod.invoke(loader, new Object[]
                {
                    null, code, protectionDomain, new Integer(code.length)
                });
            // Links the new class right after it is defined.
            resolveClassMethod.invoke(loader, new Object[] {enhancedClass});
        }
    }

    /**
     * Loads a class by name, reporting a missing class as NoClassDefFoundError.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            // The checked exception becomes an error, so the field initializers that call this
            // need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled caches of the parameter types ClassDefiner looks up, shared by all instances.
     */
    static Class stringClass;
    static Class byteArrayClass;
    static Class classClass;
    static Class classLoaderClass;

}
