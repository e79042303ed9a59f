package util;

/**
 * Builds a text by appending to a start value, as in TextBuilder.of( s ).append( x ).toString().
 */
public final class TextBuilder {

    private final StringBuilder text;

    public static TextBuilder of( String start )
    {
        return new TextBuilder( start );
    }

    public final TextBuilder append( Object value )
    {
        text.append( value );
        return this;
    }

    @Override
    public final String toString()
    {
        return text.toString();
    }

    private TextBuilder( String start )
    {
        super();
        text = new StringBuilder( start );
    }
}
