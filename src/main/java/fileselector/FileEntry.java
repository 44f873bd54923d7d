package fileselector;

public class FileEntry implements Comparable
   {
   // Constants for different types of entries
   public static final int UP = 0;
   public static final int FOLDER = 1;
   public static final int FILE = 2;

   // Constructor for type and name
   public FileEntry(String name, int type)
      {
      // Check for valid file type
      if((type != 0) && (type != 1) && (type != 2))
         {
         throw new IllegalArgumentException("Illegel type of file");
         }
      this.name = name;
      this.type = type;
      }

   // Compare with another FileEntry
   public int compareWith(FileEntry fe)
      {
      // If two entries are of different types,
      // specifies which one is greater
      if(type != fe.type)
         {
         // Entries sort by type first, so UP comes before folders and folders before files. Names
         // break ties, case-sensitively.
         return(type - fe.type);
         }
      // Otherwise compare them as strings
      return(name.compareTo(fe.name));
      }

   // Get methods
   public String getName() { return(name); }
   public int    getType() { return(type); }

   // Implementation of Comparable interface
   public int compareTo(Object o)
      {
      // Comparing with anything that is not a FileEntry throws ClassCastException.
      return(compareWith((FileEntry)o));
      }

   // Member variables
   private final String name;
   private final int    type;
   }
