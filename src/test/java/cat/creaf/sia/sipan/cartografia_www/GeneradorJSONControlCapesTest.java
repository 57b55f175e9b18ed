/*
 * Exercises the layer-tree generator through an anonymous empty subclass, building groups, layers
 * and legends and reading them back as JSON objects through the generator's own lookups. JUnit
 * creates a new instance per test method, so each test starts from a fresh generator field and
 * trees never leak between tests. Lookups are expected to return the very objects stored in the
 * tree, and identifiers to match regardless of letter case.
 */
package cat.creaf.sia.sipan.cartografia_www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ListResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Proves de GeneradorJSONControlCapes, a través d'una subclasse buida.
 */
public class GeneradorJSONControlCapesTest {

	/** Generador de proves. */
	private final GeneradorJSONControlCapes arbre = new GeneradorJSONControlCapes() {
	};

	/** Fills de l'element amb l'identificador donat. */
	private JSONArray fills(String id) {
		// Searches from the root, so nested elements are found too; it throws if the element has
		// no children array, as happens for a subgroup until something is added under it.
		return arbre.getElementArbre(id, arbre.getArrel()).getJSONArray("children");
	}

	/** Atribut de l'element amb l'identificador donat. */
	private String atribut(String id, String nom) {
		return arbre.getElementArbre(id, arbre.getArrel()).getJSONObject("attr").getString(nom);
	}

	@Test
	public void arbreBuitIInit() {
		// An empty tree serialises as a single empty data array, and init must bring it back to
		// that state after a group was added.
		assertEquals("{\"data\":[]}", arbre.toString());
		arbre.afegeixElementArbre("Grup", "grup", null);
		arbre.init();
		assertEquals("{\"data\":[]}", arbre.toString());
	}

	@Test
	public void afegeixElementArbre() {
		arbre.afegeixElementArbre("Grup", "grup", null);
		assertEquals("Grup", arbre.getGrupCapa("grup").getString("data"));
		assertEquals(0, fills("grup").length());

		arbre.afegeixElementArbre("Subgrup", "subgrup", "grup");
		assertEquals("subgrup", fills("grup").getJSONObject(0).getJSONObject("attr").getString("id"));
		// Only top-level groups start with a children array; nested ones get it with their first
		// child.
		assertFalse(arbre.getElementArbre("subgrup", arbre.getArrel()).has("children"));

		arbre.afegeixElementArbre("Fulla", "fulla", "subgrup");
		assertEquals("Fulla", fills("subgrup").getJSONObject(0).getString("data"));
	}

	@Test
	public void afegeixElementCapa() {
		arbre.afegeixElementArbre("Capes base", "baselayers", null);
		arbre.afegeixElementCapa("baselayers", "orto", "Ortofoto", "ws:orto");
		JSONObject capa = fills("baselayers").getJSONObject(0);
		assertEquals("Ortofoto", capa.getString("data"));
		assertEquals("ws:orto", capa.getJSONObject("attr").getString("idlayergs"));
	}

	@Test
	public void afegeixElementCapaAmbLlegenda() {
		arbre.afegeixElementArbre("Grup", "grup", null);
		arbre.afegeixElementCapaAmbLlegenda("grup", "rius", "Rius", "ws:rius");
		assertEquals("ws:rius", atribut("rius", "idlayergs"));
		assertEquals(1, fills("rius").length());
		JSONObject llegenda = fills("rius").getJSONObject(0);
		// The legend is an unnamed child whose id is the layer id prefixed with llegenda_, so rius
		// gives llegenda_rius.
		assertEquals("", llegenda.getString("data"));
		assertEquals("llegenda_rius", llegenda.getJSONObject("attr").getString("id"));
	}

	@Test
	public void atributsPerIdentificador() {
		arbre.afegeixElementArbre("Capes base", "BaseLayers", null);
		arbre.afegeixElementArbre("Grup", "grup", null);
		arbre.afegeixElementArbre("Subgrup", "subgrup", "grup");
		arbre.afegeixElementCapa("subgrup", "capa", "Capa", "ws:capa");

		arbre.desplegaLayersBase();
		// BaseLayers was added with capitals yet is found as baselayers, and SUBGRUP on the next
		// call likewise reaches subgrup.
		assertEquals("jstree-open jstree-undetermined", atribut("baselayers", "class"));
		arbre.desplegaGrupCapes("SUBGRUP");
		assertEquals("jstree-open jstree-unchecked", atribut("subgrup", "class"));
		arbre.seleccionaCapa("subgrup");
		// Selecting turns the group's class from open and unchecked into a checked leaf.
		assertEquals("jstree-leaf jstree-checked", atribut("subgrup", "class"));
		arbre.afegeixAtributElement("Capa", "idlayergs", "ws:nova");
		assertEquals("ws:nova", atribut("capa", "idlayergs"));
	}

	@Test
	public void cercaDeGrupsIElements() {
		arbre.afegeixElementArbre("Grup", "grup", null);
		arbre.afegeixElementArbre("Subgrup", "subgrup", "grup");
		assertSame(arbre.getGrupsCapes().getJSONObject(0), arbre.getGrupCapa("GRUP"));
		// getGrupCapa only looks at top-level groups, so a nested group gives null just like an
		// unknown one.
		assertNull(arbre.getGrupCapa("subgrup"));
		assertNull(arbre.getGrupCapa("cap"));
		assertSame(fills("grup").getJSONObject(0), arbre.getElementArbre("subgrup", arbre.getArrel()));
		assertNull(arbre.getElementArbre("cap", arbre.getArrel()));
	}

	@Test
	public void valorsLocalitzats() {
		// Without a bundle, and for keys missing from one, the key comes back wrapped in triple
		// question marks.
		assertEquals("???mapes???", arbre.getValorLoc("mapes"));
		arbre.setBundle(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "mapes", "Mapes" } };
			}
		});
		assertEquals("Mapes", arbre.getValorLoc("mapes"));
		assertEquals("???rius???", arbre.getValorLoc("rius"));
	}
}
