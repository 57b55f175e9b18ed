import cat.creaf.sia.sipan.cartografia_www.GeneradorJSONControlCapes;

/**
 * Exemple d'ús de GeneradorJSONControlCapes: construeix l'arbre de capes d'un mapa i l'escriu en format JSON.
 */
public class ExempleControlCapes extends GeneradorJSONControlCapes {

	/**
	 * Construeix l'arbre (capes base i un grup de capes) i l'escriu per la sortida estàndard.
	 *
	 * @param args
	 *            No s'utilitzen.
	 */
	public static void main(String[] args) {
		// Each child is attached under the identifier of a parent passed as the last argument, so
		// groups are created before the layers and subgroups placed in them.
		ExempleControlCapes arbre = new ExempleControlCapes();

		/* Les capes base, amb una capa: */
		arbre.afegeixElementArbre("Capes base", "baselayers", null);
		arbre.afegeixElementCapa("baselayers", "ortofoto", "Ortofoto", "sipan:ortofoto");

		/* Un grup de capes amb un subgrup, i una capa amb llegenda dins el subgrup: */
		arbre.afegeixElementArbre("Espais naturals", "espais_naturals_grup", null);
		arbre.afegeixElementArbre("Parcs naturals", "parcs_naturals_grup", "espais_naturals_grup");
		arbre.afegeixElementCapaAmbLlegenda("parcs_naturals_grup", "parcs", "Parcs", "sipan:parcs_naturals");

		/* Obrim els blocs i seleccionem una capa: */
		arbre.desplegaLayersBase();
		arbre.desplegaGrupCapes("espais_naturals_grup");
		arbre.seleccionaCapa("parcs");

		// toString returns the JSON object, with the top-level elements under "data".
		System.out.println(arbre);
	}
}
