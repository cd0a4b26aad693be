package com.fenvedex;

import java.util.Collection;

/**
 * Filter node of a query: child 0 is the filter expression. init checks the filter, may push its
 * terms down into the query's sources, and prepares order keys. evaluate collects the ids of
 * matching objects into a ResultList, sorted when an order is given.
 */
public class SelectNode extends UnaryNode
{
    private RowCursor  cursor;
    private ExprNode   filter;
    private OrderByNode
                       orderBy;
    private Value[]    orderKeys;
    private boolean[]  descending;

    public SelectNode (ExprNode filter, OrderByNode orderBy)
    {
        super(29, "SELECT", -1);

        // The filter is only linked to this node here; the field itself is assigned in init from
        // getChild(0).
        if (filter != null)
            filter.attachChild(this);

        this.orderBy = orderBy;
    }

    public void init (QueryHandler context)
    {
        super.init(context);
    // Check filter expression type
        if ((this.filter = getChild(0)) != null)
        {
            ExpressionType type = this.filter.getDataType();
            if (type == null || type.getJdbcType() != 12)
                fail("Query filter is not a boolean expression");
        }
        // Terms are pushed into sources only when the candidates are not a Collection; otherwise
        // the whole filter stays and is evaluated row by row in evaluate.
        if (this.filter != null && !(context.getQuery().getCandidates() instanceof Collection))
            simplifyFilter();

    // Prepare order keys
        if (this.orderBy != null)
        {
            this.orderBy.resolve(context);
            this.orderBy.init(context);

            int count = this.orderBy.getChildCount();
            this.orderKeys = new Value[count];
            this.descending = new boolean[count];
            // Filled from last to first so that index i of both arrays matches orderBy child i.
            // Keys of type code 12 or above are rejected.
            while (count-- > 0)
            {
                ExprNode key = this.orderBy.getChild(count);
                if (key.getDataType().getJdbcType() >= 12)
                    key.fail("Unsupported order type");
                // The key's Value object itself is kept, not a copy of its contents;
                // orderBy.evaluate() in evaluate refills these objects for each object before it is
                // added to the sorted cursor.
                this.orderKeys[count] = key.value;
                this.descending[count] = key.descending;
            }
        }
    // Create result store
        this.cursor = this.context.createCursor();
    // Return collection
        setType("java.util.Collection");
    }

    /**
     * Three shapes are handled. A filter of nodeType 4 becomes a FilterEvaluator source, and an
     * AND is split across the sources. A simple-typed term becomes the source of its own binding.
     * In the first and last case child 0 is cleared, so evaluate runs without a predicate; any
     * other shape leaves the filter as it is.
     */
    private void simplifyFilter ()
    {
    // Ignore cast nodes
        ExprNode node = this.filter;
        // Leading casts are looked through; they are dropped with the filter if it gets cleared.
        while (node.operator == 28)
            node = ((CastNode)node).operand;

        int operator = node.operator;
        if (node.nodeType == 4)
        {
            ExecutionContext phase = this.context.newExecutionContext();
            phase.setSource(new FilterEvaluator(phase, null, node, 1));
        // Reset filter
            this.filter = null;
            setChild(0, null);
            return;
        }
        if (operator == 2)
        {   AndNode andNode = (AndNode)node;
            // The new execution context is offered the AND terms first, then each source in chain
            // order.
            ExecutionContext phase;
        // Try to distribute filter to sargable sources
            distributeFilter(andNode, this.context.newExecutionContext());
            phase = this.context.getSources();
            while (phase != null)
            {
                distributeFilter(andNode, phase);
                phase = phase.next;
            }
            // Taken terms may have been detached, or child 0 cleared entirely, so the field must
            // be re-read and may now be null.
            this.filter = getChild(0);  // Could be modified
            return;
        }
        if (NodeTypes.isSimpleType(node.nodeType))
        {
        // Single term expression
            ExecutionContext phase = node.owner;
            phase.setSource(node.buildTerm(phase, this.context.session));
        // Reset filter
            this.filter = null;
            setChild(0, null);
        }
    }

    /**
     * Terms taken by this phase come back as a list linked by next. Each one is removed from the
     * filter tree before the phase gets a plan built from them; a term whose parent is this node
     * is the whole filter, so the filter is cleared.
     */
    private void distributeFilter (AndNode expression, ExecutionContext phase)
    {
    // Collect terms for sourcing given phase
        ExprNode terms = expression.collectOperands(null, phase);
        if (terms == null)
            return;
    // Mark nodes as sourced
        ExprNode term = terms;
        while (term != null)
        {
            if (term.parent == this)
            {   this.filter = null;
                setChild(0, null);
            }
            else
                ((AndNode)term.parent).detachChild(term);
            term = term.next;
        }
    // Assign phase source
        phase.setSource(expression.buildPlan(terms, phase));
    }

    protected String getLabel ()
    {
        return "filter";
    }

    public boolean evaluate ()
    {
        int propertyId;
        // identity and matched are each read once before the loop, so the cursor and the filter
        // must update these same objects on every next() and evaluateOperand().
        RowCursor result = this.cursor;

    // Retrieve instance data
        RecordFields identity = (RecordFields)result.getValue();
        ExprNode predicate = this.filter;
        BooleanHolder matched = predicate != null  // Filtered query ?
                              ?   (BooleanHolder)predicate.value
                              :   null;
    // Init temporary set of object ids
        LongSet identities = new LongSet(true, false);

    // Iterate all instances with given type
        result.reset();
        while (result.next())
        {
        // Must have matching criteria ?
            if (predicate != null)
            {   predicate.evaluateOperand();
                if (!matched.booleanValue())
                    continue;
            }
            // Rows that fail the filter are skipped before this point, so only matching ids reach
            // the set. A candidate that is not stored has id 0, which the result cannot read back
            // and which would end its iteration, so it is left out.
            if (identity.getObjectId() == 0)
                continue;
            identities.add(identity.getObjectId(), identity.getStateIndex());
        // Only first matching property
            result.closeRest();
        }
        result.close();
    // Is ordering specified ?
        if (this.orderBy != null)
        {
        // Create sorted result
            if (this.context.sorter instanceof DataStore)
            {   LongSet sortedSet = ((DataStore)this.context.sorter).createObjectSet(identities);
                // The store builds its own set from the ids; the original set is closed once
                // copied.
                identities.close();
                identities = sortedSet;
            }

            // Sort direction per key comes from the descending flags gathered in init.
            ObjectCursor sorted = new ObjectCursor(this.orderKeys, this.descending, false);
        // Evaluate order expressions of each object to create sort keys
            ExecutionContext phase = this.context.newExecutionContext();
            ObjectIdentity record = new ObjectIdentity();
            IdCursor cursor = identities.iterator();
            while (cursor.hasNext())
            {
                record.setObjectId(cursor.nextId());
                // Entries of an ObjectCursor carry keys; the first one gives the state index to
                // restore.
                if (identities instanceof ObjectCursor)
                {   propertyId = ((ObjectCursor.Entry)cursor).getKeys()[0].intValue();
                    record.setState(propertyId);
                }
                // Order matters: the record must be bound to the phase before orderBy.evaluate()
                // computes its keys, and both before sorted.add(record).
                phase.matches(record);
                this.orderBy.evaluate();
                sorted.add(record);
            }
            // Closed only after every id has been copied into the sorted cursor.
            identities.close();
        // Replace
            identities = sorted;
        }
    // Construct result list
        ObjectIterator iterator = new CollectionSource(identities);
        iterator.setManager(this.context.session);
        // Always returns true; an empty match still yields an empty list.
        this.value.set(new ResultList(iterator));

        return true;
    }

}
