/*
 * Runs JDOQL queries on a database file in a temporary folder, with user.home pointed at a fresh
 * folder until close restores it. Most tests store objects first, often through storeShops, and
 * then compare the results' names: in query order through names, or sorted through sorted when no
 * ordering is set. The last two tests leave the manager aside. One expects a QueryParsingException
 * from executeWithArray, and the other feeds filter text to QueryLexer and QueryParser and prints
 * the tree with show.
 */
package com.fenvedex;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvedex.jdo.PMF;
import com.fenvedex.jdo.QueryParsingException;
import com.fenvedex.model.Address;
import com.fenvedex.model.Item;
import com.fenvedex.model.Person;
import com.fenvedex.model.Shop;
import com.fenvedex.model.Values;

/**
 * JDOQL queries: the filter, parameters, variables and ordering, run through Query.execute, and
 * the errors of a bad query.
 */
public class QueryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String home;
	private PMF pmf;
	private PersistenceManager pm;

	@Before
	public void open() throws Exception {
		// Saves the real value so close can put it back; the replacement folder lies under the
		// rule's temporary root.
		home = System.getProperty("user.home");
		System.setProperty("user.home", folder.newFolder("home").getPath());
		pmf = new PMF();
		pmf.setConnectionURL(new File(folder.getRoot(), "query.odb").getPath());
		pm = pmf.getPersistenceManager();
	}

	/**
	 * Stores four shops (in Oslo, Rome, Oslo and Lima) of eight items each, then reopens the
	 * manager. Item n (0 to 31) of shop n / 8 is named apple, bread or cheese (n % 3) with n
	 * appended, and costs n * 7 % 23 (price is indexed).
	 */
	private void storeShops() {
		String[] cities = {"Oslo", "Rome", "Oslo", "Lima"};
		String[] kinds = {"apple", "bread", "cheese"};
		pm.currentTransaction().begin();
		for (int s = 0; s < 4; s++) {
			Shop shop = new Shop("shop" + s, new Address(cities[s]));
			for (int n = s * 8; n < s * 8 + 8; n++) {
				// Worked: n = 5 gives "cheese5" at 35 % 23 = 12, and n = 23 gives "cheese23" at
				// 161 % 23 = 0; prices stay within 0 to 22.
				shop.getItems().add(new Item(kinds[n % 3] + n, n * 7 % 23, shop));
			}
			pm.makePersistent(shop);
		}
		pm.currentTransaction().commit();
		// The queries then run on a new manager rather than on the one holding the instances just
		// made persistent.
		pm.close();
		pm = pmf.getPersistenceManager();
	}

	/** The names of the results, in their order. */
	private static String names(Object results) {
		StringBuffer s = new StringBuffer();
		for (Iterator i = ((Collection) results).iterator(); i.hasNext();) {
			Object o = i.next();
			s.append(s.length() > 0 ? " " : "");
			s.append(o instanceof Item ? ((Item) o).getName() : ((Shop) o).getName());
		}
		return s.toString();
	}

	/** The names of the resulting items, sorted. */
	private static String sorted(Object results) {
		List list = new ArrayList();
		for (Iterator i = ((Collection) results).iterator(); i.hasNext();) {
			list.add(((Item) i.next()).getName());
		}
		Collections.sort(list);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			s.append(i > 0 ? " " : "").append(list.get(i));
		}
		return s.toString();
	}

	@After
	public void close() {
		pm.close();
		pmf.close();
		System.setProperty("user.home", home);
	}

	/**
	 * A query in a transaction reflects its new, changed and deleted objects, those of a class
	 * stored for the first time (with an index) included, unless it ignores the cache; commit then
	 * stores them as usual.
	 */
	@Test
	public void queryInATransactionSeesItsChanges() {
		Person ann = new Person("Ann", 30);
		Person bob = new Person("Bob", 40);
		pm.currentTransaction().begin();
		pm.makePersistent(ann);
		pm.makePersistent(bob);
		pm.currentTransaction().commit();

		pm.currentTransaction().begin();
		Person cy = new Person("Cy", 50);
		pm.makePersistent(cy);
		// These changes exist only in the open transaction: ann is now 60, bob is deleted and cy
		// is new, so age > 35 descending gives ann (60) then cy (50).
		ann.setAge(60);
		pm.deletePersistent(bob);
		// No Item has been stored before, so the price query can find pear only among the
		// transaction's own changes.
		Item pear = new Item("pear", 3, null);
		pm.makePersistent(pear);
		Query q = pm.newQuery(Person.class, "age > 35");
		q.setOrdering("age descending");
		assertEquals(Arrays.asList(ann, cy), new ArrayList((Collection) q.execute()));
		Query items = pm.newQuery(Item.class, "price < 5");
		assertEquals(Arrays.asList(pear), new ArrayList((Collection) items.execute()));
		// Ignoring the cache, the query reads only committed data, where no Item exists yet, so it
		// finds nothing.
		items.setIgnoreCache(true);
		assertEquals(0, ((Collection) items.execute()).size());
		pm.currentTransaction().commit();

		// After commit, items still ignores the cache but now finds pear, since pear is committed.
		assertEquals(Arrays.asList(ann, cy), new ArrayList((Collection) q.execute()));
		assertEquals(Arrays.asList(pear), new ArrayList((Collection) items.execute()));
	}

	@Test
	public void filterWithAndOrOverNumbers() {
		storeShops();
		// Prices 11 to 14 belong to cheese2 (14), cheese5 (12), apple15 (13), apple18 (11),
		// bread25 (14) and bread28 (12); apple0 and cheese23 cost 0. Because && binds tighter, the
		// zero-priced items join through the ||.
		assertEquals("apple0 apple15 apple18 bread25 bread28 cheese2 cheese23 cheese5",
				sorted(pm.newQuery(Item.class, "price > 10 && price < 15 || price == 0").execute()));
		// With the parentheses, price == 0 has to hold together with price > 10, which never
		// happens, so both zero-priced items drop out.
		assertEquals("apple15 apple18 bread25 bread28 cheese2 cheese5",
				sorted(pm.newQuery(Item.class, "price > 10 && (price < 15 || price == 0)").execute()));
	}

	@Test
	public void parameterGivenByPositionAndByMap() {
		storeShops();
		Query q = pm.newQuery(Item.class, "name.startsWith(p) && price < 6");
		q.declareParameters("String p");
		// The bread items are n = 1, 4, 7 and so on up to 31; only 4 (price 5), 7 (3) and 10 (1)
		// cost under 6.
		assertEquals("bread10 bread4 bread7", sorted(q.execute("bread")));
		Map values = new HashMap();
		values.put("p", "che");
		Object result = q.executeWithMap(values);
		// The cheese items under 6 are n = 17 (4), 20 (2) and 23 (0).
		assertEquals("cheese17 cheese20 cheese23", sorted(result));
		q.close(result);
		q.closeAll();
	}

	/**
	 * Two bounds on the indexed price computed from parameters narrow the index walk to one
	 * interval, each bound evaluated.
	 */
	@Test
	public void parametersInBoundsOfAnIndexedInterval() {
		storeShops();
		Query q = pm.newQuery(Item.class, "price > lo + 1 && price < hi - 1");
		q.declareParameters("int lo, int hi");
		// With lo = 9 and hi = 16 the bounds become 10 and 15, so the same six items match as the
		// parenthesised filter of filterWithAndOrOverNumbers.
		assertEquals("apple15 apple18 bread25 bread28 cheese2 cheese5", sorted(q.execute(9, 16)));
	}

	/**
	 * A variable bound by contains: with a condition of its own, and with none.
	 */
	@Test
	public void variableBoundByContains() {
		storeShops();
		Query q = pm.newQuery(Shop.class, "items.contains(v) && v.price > 20");
		q.declareVariables("Item v");
		// Only shop0 (apple3 at 21), shop1 (bread13 at 22) and shop3 (cheese26 at 21) own an item
		// over 20; the highest price in shop2 is 20.
		assertEquals("shop0 shop1 shop3", names(q.execute()));
		q = pm.newQuery(Shop.class, "items.contains(v) && name == \"shop1\"");
		q.declareVariables("Item v");
		assertEquals("shop1", names(q.execute()));
	}

	@Test
	public void orderingOnSeveralKeys() {
		storeShops();
		Query q = pm.newQuery(Item.class, "price > 15");
		q.setOrdering("price descending, name ascending");
		// Price 22 comes first; ties such as apple3 and cheese26 at 21, or apple6 and cheese29 at
		// 19, then go by name.
		assertEquals("bread13 apple3 cheese26 bread16 apple6 cheese29 bread19 apple9 bread22",
				names(q.execute()));
	}

	/**
	 * A key with a null along its path sorts as null (first ascending, last descending).
	 */
	@Test
	public void orderingKeyThroughNull() {
		Person a = new Person("a", 30);
		Person b = new Person("b", 40);
		Person c = new Person("c", 20);
		a.setFriend(b);
		c.setFriend(a);
		pm.currentTransaction().begin();
		pm.makePersistent(a);
		pm.makePersistent(b);
		pm.makePersistent(c);
		pm.currentTransaction().commit();
		Query q = pm.newQuery(Person.class);
		// The friend of a is b (40), the friend of c is a (30), and b has no friend, so the order
		// is a, c, then b with its null key last.
		q.setOrdering("friend.age descending");
		StringBuffer found = new StringBuffer();
		for (Iterator i = ((Collection) q.execute()).iterator(); i.hasNext();) {
			found.append(((Person) i.next()).getName());
		}
		assertEquals("acb", found.toString());
	}

	@Test
	public void navigationThroughReferences() {
		storeShops();
		// Lima is shop3, with items 24 to 31; of those, only apple24 (7), apple27 (5) and apple30
		// (3) cost under 10.
		assertEquals("apple24 apple27 apple30", sorted(pm.newQuery(Item.class,
				"owner.address.city == \"Lima\" && price < 10").execute()));
	}

	@Test
	public void collectionOfCandidates() {
		storeShops();
		Shop shop = (Shop) ((List) pm.newQuery(Shop.class, "name == \"shop1\"").execute()).get(0);
		// Only shop1's items 8 to 15 are candidates, so items priced under 10 in other shops are
		// left out; bread10 (1), cheese11 (8) and cheese14 (6) remain.
		assertEquals("bread10 cheese11 cheese14",
				sorted(pm.newQuery(Item.class, shop.getItems(), "price < 10").execute()));
	}

	/**
	 * A cast between numbers converts, .length reads an int[], a null number makes its term false,
	 * and the remainder of decimals is exact.
	 */
	@Test
	public void castsArrayLengthAndNullNumbers() {
		pm.currentTransaction().begin();
		for (int k = 0; k < 4; k++) {
			Values v = new Values();
			v.i = k * 1000;
			// Object k = 2 gets a null i2, which leaves it out of the case i2 + 1 > 0.
			v.i2 = (k == 2) ? null : new Integer(k);
			// ints has k entries, so ints.length runs from 0 to 3; bigDecimal runs from 1.0 to
			// 1.3, and only 1.1 leaves 0.1 after % 1.
			v.ints = new int[k];
			v.bigDecimal = new BigDecimal("1." + k);
			pm.makePersistent(v);
		}
		pm.currentTransaction().commit();
		String[][] cases = {
			{"(long)i == 2000", "2"},
			{"(short)i > 1500 && (double)i < 3000.5", "2 3"},
			{"ints.length >= 2", "2 3"},
			{"i2 + 1 > 0", "0 1 3"},
			{"bigDecimal % 1 == 0.1", "1"},
		};
		for (int c = 0; c < cases.length; c++) {
			StringBuffer found = new StringBuffer();
			Query q = pm.newQuery(Values.class, cases[c][0]);
			// Ordering by i and printing i / 1000 turns each result back into its k, from 0 to 3.
			q.setOrdering("i ascending");
			for (Iterator i = ((Collection) q.execute()).iterator(); i.hasNext();) {
				found.append(found.length() > 0 ? " " : "").append(((Values) i.next()).i / 1000);
			}
			assertEquals(cases[c][0], cases[c][1], found.toString());
		}
	}

	/**
	 * Each bad query reports its message, its clause and the position of the error in it.
	 */
	@Test
	public void badQueriesReportMessageClauseAndPosition() {
		String[][] cases = {
			// filter, ordering, parameters, expected message
			{"age >", null, null, "Unexpected end (filter, position 5)"},
			{"age = 3", null, null, "Unexpected character (filter, position 4)"},
			{"(age > 3", null, null, "Unexpected end (filter, position 8)"},
			{"age > 3)", null, null, "Unexpected ')' (filter, position 7)"},
			{"age > 3 age", null, null, "Unexpected 'age' (filter, position 8)"},
			{"age++ > 1", null, null, "Unsupported operator (filter, position 3)"},
			{"name == \"x", null, null, "unexpected end (missing closing \") (filter, position 9)"},
			{"name == 'ab'", null, null, "Invalid Query: bad character literal (filter, position 9)"},
			{"name == 'a", null, null, "Invalid Query: bad character literal (filter, position 9)"},
			{"age > 09", null, null, "Invalid Query: bad numeric literal (filter, position 6)"},
			{"name == \"a\\q\"", null, null, "Invalid Query: bad escape character (filter, position 12)"},
			{"nam > 3", null, null,
				"'nam' is not a field in class 'com.fenvedex.model.Person' (filter, position 0)"},
			{"name.foo()", null, null,
				"'foo' cannot be found in class 'java.lang.String' (filter, position 5)"},
			{"age > \"x\"", null, null, "Invalid operand type for '>' (filter, position 4)"},
			{null, "name up", null, "Unexpected 'up' (ordering, position 5)"},
			{null, "tags", null, "Unsupported order type (ordering, position 0)"},
			{"name == p", null, "Strin p", "Unknown class 'Strin' (parameters, position 0)"},
		};
		for (int i = 0; i < cases.length; i++) {
			Query q = pm.newQuery(Person.class, cases[i][0]);
			if (cases[i][1] != null) q.setOrdering(cases[i][1]);
			if (cases[i][2] != null) q.declareParameters(cases[i][2]);
			try {
				// Only cases that declare parameters pass an argument. Errors are caught only
				// around this call, so a QueryParsingException from setOrdering or
				// declareParameters would end the test. Positions count from 0 within the clause:
				// "age = 3" reports 4, at the '='.
				q.executeWithArray(cases[i][2] != null ? new Object[] {"x"} : null);
				fail("no error for " + cases[i][0] + " / " + cases[i][1]);
			} catch (QueryParsingException e) {
				assertEquals(cases[i][3], e.getMessage());
			}
		}
	}

	/**
	 * Operators bind as in Java (|| below && below | below & below == != below < <= > >= below + -
	 * below * / % below the prefix operators), and each level groups from the left.
	 */
	@Test
	public void operatorsBindByPrecedenceAndGroupFromTheLeft() {
		String[][] cases = {
			{"a || b && c", "(|| a (&& b c))"},
			{"a && b || c", "(|| (&& a b) c)"},
			{"a && b | c & d", "(&& a (| b (& c d)))"},
			{"a == b < c", "(== a (< b c))"},
			{"a < b < c", "(< (< a b) c)"},
			{"a != b == c", "(== (!= a b) c)"},
			{"a - b - c + d", "(+ (- (- a b) c) d)"},
			{"a + b * c % d", "(+ a (% (* b c) d))"},
			{"-a * !b.c", "(* (- a) (! b.c))"},
			{"(a || b) && x.m(c, d + 1)", "(&& (|| a b) x.m(c,(+ d 1)))"},
		};
		for (int i = 0; i < cases.length; i++) {
			QueryLexer lexer = new QueryLexer();
			lexer.tokenize(cases[i][0], "filter");
			// Each filter is tokenized under the clause name "filter" before parse reads the
			// tokens. show prints the tree in prefix form, so "a - b - c + d" gives (+ (- (- a b)
			// c) d).
			assertEquals(cases[i][0], cases[i][1], show(new QueryParser().parse(lexer)));
		}
	}

	private static String show(ExprNode node) {
		// A field access prints as its target (child 0), a dot and the field name, with no
		// parentheses.
		if (node instanceof FieldAccessNode) {
			return show(node.getChild(0)) + "." + node.text;
		}
		if (node instanceof MethodCallNode) {
			// A method call prints its target and name, then children 1 onward as arguments joined
			// by commas without spaces, as in x.m(c,(+ d 1)).
			StringBuffer s = new StringBuffer(show(node.getChild(0)) + "." + node.text + "(");
			for (int i = 1; i < node.getChildCount(); i++) {
				s.append(i > 1 ? "," : "").append(show(node.getChild(i)));
			}
			return s.append(")").toString();
		}
		if (node.getChildCount() == 0) {
			return node.text;
		}
		// Any other node is an operator: its text and then each operand, space separated, in
		// parentheses, such as (- a) for a unary minus.
		StringBuffer s = new StringBuffer("(" + node.text);
		for (int i = 0; i < node.getChildCount(); i++) {
			s.append(" ").append(show(node.getChild(i)));
		}
		return s.append(")").toString();
	}
}
