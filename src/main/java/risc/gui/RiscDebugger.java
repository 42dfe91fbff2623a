package risc.gui;

/**
 * Command line entry point: parses the options and opens the debugger windows.
 */
public class RiscDebugger
{
    // on retourne la chaine indiquant comment utilise cette application
    public static String usage()
    {
        return
            "usage: java " + RiscDebugger.class.getName() + " [options] [filename]\n" +
            "\n" +
            "where options include:\n" +
            "    -mem=size  set the machine memory size to \"size\"\n" +
            "    -verbose   enable verbose output\n" +
            "    -? -help   print this help message and exit\n";
    }
    
    /**
     * Returns 0 on success or after printing help, and 1 on a bad argument. Help is only handled
     * after the loop, so a bad argument anywhere still gives 1.
     */
    public static int run(String args[])
    {
        // par defaut, le fichier reste non defini
        String file = null;
        // par defaut, l'option verbose est desactivee
        boolean verboseModeOn = false;
        boolean helpModeOn = false;
        // par defaut on alloue 16Ko
        int memorySize = 16 * 1024;
        
        // on recupere les options passees sur la ligne de commandes
        for ( int i=0; i<args.length; i++ )
        {
            // The order of tests matters. "-mem=" has to be checked before the catch-all "-"
            // branch, or it would be reported as unrecognized.
            if (args[i].equals("-?") || args[i].equals("-help"))
            {
                helpModeOn = true;
            }
            else if (args[i].equals("-verbose") )
                // on active l'option verbose
                verboseModeOn = true;
            else if ( args[i].startsWith("-mem=") )
            {
                String sizeString = args[i].substring(5); // 5 is the size of "-mem="
                int size = 0;
                
                try 
                {
                    size = Integer.parseInt(sizeString);
                }
                catch ( NumberFormatException ex )
                {
                    System.err.println("invalid memory size: " + sizeString);
                    return 1;
                }
                // Zero and negative sizes are rejected.
                if ( size <= 0 )
                {
                    System.err.println("invalid memory size: " + size);
                    return 1;
                }
                else
                    // on donne la taille de memoire donnes
                    memorySize = size;
            }
            else if ( args[i].startsWith("-") )
            {
                // il s'agit d'option inconnu
                System.err.println("unrecognized option: " + args[i]);
                System.err.print(usage());
                return 1;
            }
            else if ( file != null )
            {
                // vu qu'on a deja un fichier indique,
                // les arguments qui suivent sont pas bons
                System.err.println("wrong argument: " + args[i]);
                System.err.print(usage());
                return 1;
            }
            else
                // il s'agit du nom du fichier a charger
                file = args[i];
        }

        if ( helpModeOn )
        {
            System.out.print(usage());
            return 0;
        }

        // The windows keep running after run returns.
        StartGUI gui = new StartGUI(memorySize, verboseModeOn, file);

        // statut d'execution normale
        return 0;
    }

    /**
     * Calls System.exit only on error, so a normal run leaves the Swing windows open.
     */
    public static void main(String args[])
    {
        // execution et recuperation du status
        int status = run(args);
        // on quitte seulement si l'execution se passe mal
        if ( status != 0 )
            System.exit(status);
    }
}
