/*
 * Reads one language's interface text from a resource of length-prefixed UTF strings into shared
 * static arrays, upper-casing each entry, and hands entries out by index. loadLanguage must run
 * before getString returns loaded text.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Language
{
    public static final String[] LANGUAGE_NAMES = {
        "ENGLISH", "FRANÇAIS", "ITALIANO", "ESPAÑOL", "DEUTSCH", "ČESKY"
    };

    public final static String[] LANGUAGE_FILES = {
        "lang/English_utf.txt",
        "lang/French_utf.txt",
        "lang/Italian_utf.txt",
        "lang/Spanish_utf.txt",
        "lang/German_utf.txt",
        "lang/Czech_utf.txt",
    };
    
    /**
     * Two labels per language, in LANGUAGE_NAMES order, so language n uses entries 2n and 2n+1.
     */
    public static final String[] MENU_LABELS = {
        "SELECT", "EXIT",
        "SÉLECT.", "QUITTER",
        "SELEZIONA", "ESCI",
        "SELEC.", "SALIR",
        "AUSWÄHLEN", "BEENDEN",
        "VYBRAT", "KONEC"
    };
    
    public static String[] strings = new String[72];
    
    public static String[] extraStrings = new String[19];
    
    public final void loadLanguage(int language)
    {
        // Indexes past the end fall back to the first file.
        if(language >= LANGUAGE_FILES.length)
            language = 0;
        
        String str = LANGUAGE_FILES[language];
        
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(str);
            DataInputStream dataInputStream = new DataInputStream(inputstream);
            
            // The file must hold exactly 72 main strings followed by 18 extra ones, in this order.
            for(int i = 0; i < 72; i++)
            {
                strings[i] = dataInputStream.readUTF().toUpperCase();
            }
            
            for(int i = 0; i < 18; i++)
            {
                // Filling starts at slot 1, so extraStrings[0] keeps whatever it held before.
                extraStrings[1 + i] = dataInputStream.readUTF().toUpperCase();
            }
            
            System.gc();
            
            inputstream.close();
            
            System.gc();
        }
        catch(Exception ex)
        {
            // On a read failure, strings already read stay replaced and the rest keep their
            // earlier values.
            System.out.println("Error loading language: " + ex.toString());
        }
    }
    
    public final static String getString(int index)
    {
        return strings[index];
    }
}
