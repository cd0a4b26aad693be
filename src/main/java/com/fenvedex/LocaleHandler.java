/*
 * Stores a Locale as three strings, language, country and variant, in that order, and every reader
 * consumes exactly three strings. The static initializer looks up Locale's private fields by
 * reflection once, so readValue can fill a clone of the default locale with interned strings. If
 * the lookup or any write fails, readValue falls back to the public Locale constructor.
 * newInstanceFrom and valueOf parse underscore-separated strings.
 */
package com.fenvedex;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.StringTokenizer;

public final class LocaleHandler extends ExpressionType {
	// Reflection
	
	private final static Field languageField;
	private final static Field countryField;
	private final static Field variantField;
	private final static Field hashcodeField;
	
	static Class localeClass;
	
	static {
		// Locals gather the fields so each static final is assigned exactly once, even when a
		// lookup throws partway; every field after the failing one stays null.
		Field temp0 = null, temp1 = null, temp2 = null, temp3 = null; 
		try {
			// localeClass caches the Class object, and loadClass runs only while it is still null.
			Class clazz = localeClass==null?localeClass=loadClass(
					"java.util.Locale"):localeClass;
			temp0 = clazz.getDeclaredField( "language" );
			temp0.setAccessible( true );
			temp1 = clazz.getDeclaredField( "country" );
			temp1.setAccessible( true );
			temp2 = clazz.getDeclaredField( "variant" );
			temp2.setAccessible( true );
			temp3 = clazz.getDeclaredField( "hashcode" );
			temp3.setAccessible( true );
		}
		catch( Throwable t ) { }
		
		languageField = temp0;
		countryField = temp1;
		variantField = temp2;
		hashcodeField = temp3;
	}
	
	public LocaleHandler( ClassRegistry store ) {
		super( store, "java.util.Locale", 11 );
	}
	
	public void writeValue( Object value, ObjectEntry objectEntry, ObjectSerializer context ) {
		Locale v = (Locale) value;
		context.writeString( v.getLanguage() );
		context.writeString( v.getCountry() );
		context.writeString( v.getVariant() );
	}
	
	public Object readValue( ObjectEntry objectEntry, BinaryBuffer in, 
      DatabaseSession ctx, PathTree path, int lock ) {
		String language = in.readString();
		String country = in.readString();
		String variant = in.readString();
		
		try {
			// The clone's private fields are overwritten below; a null Field left by the static
			// lookup makes set throw, which lands in the constructor fallback.
			Locale locale = (Locale) Locale.getDefault().clone();
			languageField.set( locale, language.intern() );
			countryField.set( locale, country.intern() );
			variantField.set( locale, variant.intern() );
			
			// Reset the cached hash code
			hashcodeField.setInt( locale, -1 );
			
			return locale;
		}
		catch( Throwable t ) {
			// use normal JVM initialization
			return new Locale( language, country, variant );
		}
	}
	
	public void skipValue( BinaryBuffer in ) {
		in.skipString();
		in.skipString();
		in.skipString();
	}
	
	public void writeFieldData( BinaryBuffer in, FieldSink out ) {
		String language = in.readString();
		String country = in.readString();
		String variant = in.readString();
		out.writeLocale( new Locale( language, country, variant ) );
	}
	
	public Object newInstanceFrom( String value ) {
		Object ret = null;
		if( value != null ) {
			ret = LocaleHandler.valueOf( value );
		}
		// valueOf returns null for four or more parts, and null input skips parsing; both cases
		// yield a clone of the default locale.
		if( ret == null ) ret = Locale.getDefault().clone();
		return ret;
	}
	
	// Parses a locale string of the form language_country_variant
	public static Locale valueOf( String vc ) {
		// StringTokenizer drops empty parts, so "en__X" counts two tokens and gives language en
		// with country X, while "en_US" gives new Locale("en", "US").
		StringTokenizer st = new StringTokenizer( vc, "_" );
		switch( st.countTokens() ) {
			case 0:
				return (Locale) Locale.getDefault().clone();
			case 1:
				return new Locale( st.nextToken(), "" );
			case 2:
				return new Locale( st.nextToken(), st.nextToken() );
			case 3:
				return new Locale( st.nextToken(), st.nextToken(), st.nextToken() );
			default:
				return null;
		}
	}
	
	static Class loadClass( String className ) {
		try {
			return Class.forName( className );
		}
		catch( java.lang.ClassNotFoundException cnf ) {
			throw new NoClassDefFoundError( cnf.getMessage() );
		}
	}
	
}
