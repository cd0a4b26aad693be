/*
 * Holds the per-class state that Enhancer2.enhance carries through four phases, in this order:
 * resolveSuperclasses, computeSerialVersion, createFields and enhance. The constructor decides
 * once whether the class may be enhanced. The superclass walk then finds the nearest and farthest
 * persistence-capable ancestors, whose names and metadata later phases read. createFields splits
 * the class's fields into managed and other field metadata, and enhance rewrites the class file in
 * place through the supplied method and class enhancers. Classes without metadata (persistence
 * aware) return early from the superclass and field phases.
 */
package com.fenvedex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamClass;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A class enhancement task. 
 */
public final class ClassEnhancerTask implements JdoNames
{
    private boolean enhanceable;

    // the binary class file 
    private File file;
    /**
     * Used by Enhancer2.writeClasses as the output target when getFile returns null.
     */
    private URLConnection connection;
    private ClassFile classFile;

    // JDO metadata (null if not persistence capable)
    private ClassMetadata metadata;

    // n/a if not persistence capable
    private ClassEnhancerTask persistentSuper;   // the nearest ancestor
    /**
     * Name of the nearest persistence-capable ancestor; null when there is none.
     */
    private ByteString superName;
    /**
     * Name of the farthest persistence-capable ancestor; stays null for a hierarchy root and for
     * aware classes, and enhance passes rootName == null on to the method enhancer.
     */
    private ByteString rootName;

    private String getterName;
    private String setterName;

    /**
     * Set only by computeSerialVersion, and only when the registry returns a stream descriptor.
     */
    private boolean hasSerialVersion;
    private long serialVersionUID;

    /**
     * Managed fields only, sorted by createFields, and null until createFields runs.
     */
    private List/*<FieldMetadata>*/ fields;
    private List/*<FieldMetadata>*/ nonPersistentFields;

    //###########################################################################
    //##  Initialization
    //###########################################################################

    public ClassEnhancerTask(ClassFile classFile, ClassMetadata metadata, 
        File file, URLConnection connection, boolean specified) throws IOException
    {
        this.file = file;
        this.connection = connection;
        this.classFile = classFile;
        this.metadata = metadata;
        // An entry that is not specified is never enhanced, but its superclass and field phases
        // still run when it has metadata.
        if (specified)
        {
            // An aware class (no metadata) that already carries the attribute added by enhance is
            // rejected, so a second run does not enhance it again; a class with metadata is
            // accepted unless it already implements the persistence-capable interface.
            if (!classFile.hasInterface(PERSISTENCE_CAPABLE_CLASS) &&
                (!classFile.hasAttribute() || (metadata != null)))
            {
                enhanceable = true;
            }
        }
    }

    /**
     * Walks up the chain until the superclass name equals OBJECT_CLASS, passing through
     * superclasses without metadata. For C extends B extends A where only A and B have metadata,
     * persistentSuper and superName become B and rootName ends as A.
     */
    void resolveSuperclasses(ClassPathLoader registry)
    {
        // Aware classes don't require that
        if (metadata == null)      // persistence aware only
        {
            return;
        }

        ClassFile c = classFile;
        for (;;)
        {
            ByteString superName = c.getSuperName();
            if (superName.equals(OBJECT_CLASS))
            {
                break;
            }
            String superClassName = c.getSuperClassName().toString();
            ClassEnhancerTask superEntry = registry.findEntry(superClassName);
            if (superEntry == null)
            {
                // Every ancestor must be loaded in the registry; a missing one is reported as an
                // error rather than skipped.
                throw new IllegalArgumentException("Class '" + 
                    superClassName + "' is not found");
            }
            // The walk advances before the metadata check so that continue still moves up the
            // chain.
            c = superEntry.getClassFile();

            // Skip superclasses that are not persistence capable
            if (!superEntry.hasMetadata())
            {
                continue;
            }

            // Set the superclass name
            if (persistentSuper == null)
            {
                persistentSuper = superEntry;

                // The local superName, which shadows the field, holds the name of the ancestor
                // just found.
                this.superName = superName;
            }

            this.rootName = superName;
        }
    }

    /**
     * Enhancer2 calls this for every entry before any enhance call, so the UID is read before
     * enhance changes the class file.
     */
    void computeSerialVersion(ClassPathLoader registry)
    {
        if (!enhanceable || !hasMetadata())
        {
            return;
        }

        ObjectStreamClass osc = registry.getObjectStreamClass(classFile);
        if (osc != null)
        {
            hasSerialVersion = true;
            serialVersionUID = osc.getSerialVersionUID();
        }
    }

    //###########################################################################
    //##  Getters
    //###########################################################################

    File getFile()
    {
        return file;
    }

    URLConnection getConnection()
    {
        return connection;
    }

    ClassFile getClassFile()
    {
        return classFile;
    }

    ClassMetadata getMetadata()
    {
        return metadata;
    }

    ClassEnhancerTask getPersistentSuper()
    {
        return persistentSuper;
    }

    ByteString getPersistentRoot()
    {
        return rootName;
    }

    //###########################################################################
    //##  Enhancing the Class
    //###########################################################################

    void createFields(TypeResolver enhanceContext)
    {
        // Aware classes don't require that
        if (metadata == null) 
        {
            return;
        }

        if (classFile == null) 
        {
            throw Logger.newInternalException();
        }

        // Create the metadata instances
        List classFileFields = classFile.getFields();
        fields = new ArrayList(classFileFields.size());
        for (Iterator fieldIter = classFileFields.iterator(); fieldIter.hasNext();)
        {
            FieldInfo field = (FieldInfo) fieldIter.next();

            // A field without its own metadata falls back to the same-named entry in the nearest
            // persistent ancestor's metadata, which needs resolveSuperclasses to have set
            // persistentSuper.
            FieldMetadata2 fm = metadata.getField(field.getName().toString());
            if (fm == null && this.persistentSuper != null)
            {
                ClassMetadata pcm = this.persistentSuper.getMetadata();
                if (pcm != null)
                {
                    fm = pcm.getField(field.getName().toString());
                }
            }
            FieldMetadata f = FieldMetadata.create(field, this, fm, enhanceContext);
            // A null result leaves the field out of both lists.
            if (f != null)
            {
                if (f.isManaged())
                {
                    fields.add(f);
                }
                else
                {
                    // nonPersistentFields stays null when every field is managed or dropped.
                    if (nonPersistentFields == null)    // create lazily
                    {
                        nonPersistentFields = new ArrayList(4);
                    }
                    nonPersistentFields.add(f);
                }
            }
        }
        // Uses FieldMetadata's natural order, which is the order the field enhancer receives.
        Collections.sort(fields);
    }

    boolean hasMetadata()
    {
        return (metadata != null);
    }

    boolean isEnhanceable()
    {
        return enhanceable;
    }

    List/*<FieldMetadata>*/ getFields()
    {
        return fields;
    }

    List/*<FieldMetadata>*/ getNonPersistentFields()
    {
        return nonPersistentFields;
    }

    /**
     * Only managed fields are searched, so a name found among nonPersistentFields, or nowhere,
     * yields false; createFields must have run.
     */
    boolean isPersistentField(ByteString fieldName)
    {
        for (int i = fields.size(); i-- > 0;)
        {
            FieldMetadata field = (FieldMetadata) fields.get(i);
            if (field.getFieldName().equals(fieldName))
            {
                return field.isPersistent();
            }
        }
        return false;
    }

    boolean enhance(TypeResolver enhanceContext, MethodEnhancer persistenceEnhancer, 
        ClassEnhancer fieldEnhancer)
    {
        if (!enhanceable)
        {
            return false;
        }

        if (classFile == null) 
        {
            throw Logger.newInternalException();
        }

        // Create ObjectDB attribute
        ClassFile cf = classFile;

        // The constructor checks for this attribute on later runs.
        cf.addAttribute();

        // Resolve the class and member names of the constant pool
        ConstantPool cp = cf.getConstantPool();
        cp.resolveClassConstants(enhanceContext);
        cp.resolveMemberConstants(enhanceContext);

        // Add needed states and methods
        persistenceEnhancer.enhance(cf, rootName == null);

        // Enhance the class
        if (hasMetadata())
        {
            // Only persistence-capable classes get the field-level changes; aware classes end
            // after the method enhancer.
            fieldEnhancer.enhance(cf, superName, rootName, fields, nonPersistentFields,
                hasSerialVersion, serialVersionUID);
        }

        return true;
    }

    //###########################################################################
    //##  Utility Methods
    //###########################################################################

    String getGetterName()
    {
        // Computed once and cached; internal name com/acme/Customer gives
        // jdoGetcom_acme_Customer_.
        if (getterName == null)
        {
            getterName = jdoGetterName(classFile.getInternalName());
        }
        return getterName;
    }

    static String jdoGetterName(ByteString internalName)
    {
        return "jdoGet" + (internalName.toString()).replace('/', '_') + "_";
    }

    String getSetterName()
    {
        // Same scheme as the getter: com/acme/Customer gives jdoSetcom_acme_Customer_.
        if (setterName == null)
        {
            setterName = jdoSetterName(classFile.getInternalName());
        }
        return setterName;
    }

    static String jdoSetterName(ByteString internalName)
    {
        return "jdoSet" + (internalName.toString()).replace('/', '_') + "_";
    }
}
