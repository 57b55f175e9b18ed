package cat.creaf.sia.sipan.cartografia_www;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Classe base per generar l'arbre d'accés a les capes del sistema en format JSON, definit en capes base (capes de fons) i el grups de capes (
 * categories per subtemes)
 * </p>
 * <p>
 * El format JSON generat és el següent:
 * <ul>
 * <li>Un vector "data" , on cada element del vector és un bloc ("base layers" o un grup de capes).</li>
 * <li>Cada element de "data" és un JSONObject.</li>
 * <li>Cada element té les clàssiques propietats "data", "children" i "attr" que es relacionen directament amb una entrada a l'arbre (la propietat "attr" permet posar un
 * identificador únic a cada element de l'arbre i afegir propietats noves).</li>
 * </ul>
 * <p>
 * Per exemple, el JSONObject que defineix un dels grups de capes de la cartografia del SIPAN és de la forma: {"data":"Espais naturals","children":[{"data":"Parcs
 * Naturals","attr":{"id":"parcs_naturals_grup"}},{"data":"Espais
 * protegits","attr":{"id":"espais_protegits_grup"}},{"data":"Mapes","attr":{"id"
 * :"mapes_grup"}},{"data":"Espais permesos","attr":{"id":"espais_permesos_grup"}},{"data":"Espais restringits","attr":{"id":"espais_restringits_grup"}}],"attr"
 * :{"id":"espais_naturals_grup","class":"jstree-close jstree-unchecked"}}
 */
public abstract class GeneradorJSONControlCapes {

	/** Recursos utilitzats (eina per accedir a localització). */
	private ResourceBundle bundle;

	/**
	 * Node intern de l'estructura JSON amb l'arbre de capes/grups de capes que s'accedeix al llarg de la classe, per poder anar creant el JSON progressivament.
	 */
	private JSONObject arrel;

	/**
	 * Constructor, que inicialitza l'arbre.
	 */
	public GeneradorJSONControlCapes() {
		// The tree is built here, and init rebuilds it empty. Calling init again drops every
		// group, layer and attribute added so far.
		init();
	}

	/**
	 * Inicialització de l'arbre.
	 */
	public void init() {
		/* Primer l'arrel: */
		arrel = new JSONObject();
		/* El vector de grups de capes: */
		JSONArray data = new JSONArray();
		// The root always has the shape {"data":[...]}. getGrupsCapes casts this key to JSONArray,
		// so any object passed to setArrel must keep "data" as an array.
		arrel.put("data", data);
	}

	/**
	 * Obté el JSONArray que conté la informació de cada grup de capes.
	 *
	 * @return JSONArray amb els grups de capes.
	 */
	protected JSONArray getGrupsCapes() {
		return (JSONArray) arrel.get("data");
	}

	/**
	 * Comprova si el el model a "candidat" correspon a la carpeta d'identificador "id" que busquem.
	 *
	 * @param id
	 *            Identificador de la carpeta que busquem a l'arbre.
	 * @param candidat
	 *            Element de l'arbre que volem comprovar.
	 * @return True si l'element és el que busquem.
	 */
	protected boolean esAquestaCarpeta(String id, Object candidat) {
		/*
		 * Cada carpeta és un JSONOBject per on pengen la resta d'elements. Tenen una propietat "attr" que és un JSONObject amb la propietat "id" (a més de la
		 * classe).
		 */

		/* Comprovem si és un JSONObject: */
		if (candidat instanceof JSONObject) {
			/* Hi ha les propietats? */
			JSONObject attr = null;
			try {
				attr = ((JSONObject) candidat).getJSONObject("attr");
				/* Revisem el nom: */
				if ((attr != null) && (attr.getString("id").equalsIgnoreCase(id))) {
					// The id comparison ignores case, so "Mapes_Grup" matches "mapes_grup". Ids
					// that differ only in case cannot be told apart.
					return true;
				} else {
					/* No es l'element */
					return false;
				}
			} catch (NoSuchElementException exc) {
				/* No tenen propietats per tant no ho són: */
				return false;
			}
		} else {
			/* No es un JSONObject i no es ni tant sols un equivalent al grup que busquem. */
			return false;
		}
	}

	/**
	 * Visita recursiva dels elements de base fins a trobar el que és el grup o capa requerida (capa o grup) o bé retorna null si no ho és.
	 *
	 * @param idElement
	 *            Identificador de l'element que busquem.
	 * @param base
	 *            Carpeta o fulla de l'arbre base.
	 * @return Etiqueta a la carpeta buscada (en format JSONObject), null si no la troba.
	 */
	protected JSONObject getElementArbre(String idElement, Object base) {
		/* Entrem? */
		if (base instanceof JSONArray) {
			/* Un array, entrem per tots els elements a veure: */
			for (int i = 0; i < ((JSONArray) base).length(); i++) {
				/* Visite recursiva: */
				JSONObject rt = getElementArbre(idElement, ((JSONArray) base).get(i));
				// The search is depth-first and the first match wins. With duplicate ids, later
				// elements are never returned, so attributes always land on the first one found.
				if (rt != null) {
					return (rt);
				}
			}
		} else {
			// Strings, numbers and other scalar values end the recursion with no match.
			if (base instanceof JSONObject) {
				/* És element que conté informació de l'element de l'arbre? */
				if (esAquestaCarpeta(idElement, base)) {
					/* Sí l'element conté l'etiqueta d'un grup de capes que es busca. */
					return ((JSONObject) base);
				}

				/* És element que conté una altre informació: recorrem els seus valors. */
				Iterator it = ((JSONObject) base).keys();
				// Every value is visited, including the "attr" object itself. Sibling keys are
				// visited in the order keys() yields them, so the order among them is not fixed.
				while (it.hasNext()) {
					/* Element a provar: */
					String key = it.next().toString();
					Object value = ((JSONObject) base).get(key);

					/* Visite recursiva: */
					JSONObject rt = getElementArbre(idElement, value);
					if (rt != null) {
						return (rt);
					}
				}
			}
		}

		/* Si arribem aquí no hem trobat el grup. */
		return (null);
	}

	/**
	 * Afegeix un element des d'un identificador d'un altre node, amb un text associat (el text descriptiu de la capa o grup de capes).
	 *
	 * @param nom
	 *            Text descriptiu de la capa o grup de capes.
	 * @param id
	 *            Identificador de la capa o grup de capes dins l'arbre. Qualsevol identificador que es vulgui utilitzar.
	 * @param nomPare
	 *            Identificador de l'element on s'afegirà la capa o grup de capes (null per afegir-lo a l'arrel).
	 */
	protected void afegeixElementArbre(String nom, String id, String nomPare) {
		/* Primer trobem l'element pare, si no es una base: */
		JSONObject pare = null;
		// A null parent adds a top-level block under "data". Blocks always get an empty "children"
		// array so later elements can be appended to them. They get no "class" until an attribute
		// call sets one.
		if (nomPare == null) {
			/* Si és base cal un tractament especial: */
			pare = getArrel();
			/* Afegim un element amb el nom que s'ha definit: */
			JSONObject capaBase = new JSONObject();
			capaBase.put("data", nom);
			/* children tot i que no hi hagi cap element: */
			JSONArray fills = new JSONArray();
			capaBase.put("children", fills);
			/* Atributs: */
			JSONObject attr = new JSONObject();
			attr.put("id", id);
			capaBase.put("attr", attr);
			/* Afegim la capa. */
			pare.getJSONArray("data").put(capaBase);

		} else {
			/* És un grup de capes: */
			pare = getElementArbre(nomPare, getArrel());

			/* Ara afegim aquest element: */
			JSONObject subgrup = new JSONObject();

			// Nested elements start without "children". The array is only created when the first
			// child is added beneath them.
			subgrup.put("data", nom);
			JSONObject attr = new JSONObject();
			attr.put("id", id);
			subgrup.put("attr", attr);

			/* Afegim l'objecte creat com a un fill del node pare: */
			JSONArray fills = null;
			try {
				fills = (JSONArray) pare.get("children");
			} catch (NoSuchElementException exc) {
				fills = new JSONArray();
			}
			// The array is put back so that a newly created one becomes attached to the parent.
			// For an array that already exists, this just stores the same array again.
			pare.put("children", fills);

			fills.put(subgrup);
		}

	}

	/**
	 * Obté l'objecte del grup de capes amb l'identificador donat per paràmetre, o null si no es troba.
	 *
	 * @param idGrupCapa
	 *            Identificador del grup de capes a buscar.
	 * @return Grup de capes amb l'identificador donat en format JSONObject, o null si no es troba.
	 */
	protected JSONObject getGrupCapa(String idGrupCapa) {
		/* Variables utilitzades: */
		JSONObject obj;

		// Only top-level blocks are searched here, unlike getElementArbre, which walks the whole
		// tree. The id comparison also ignores case.
		JSONArray grupsCapes = getGrupsCapes();

		/* Busquem el grup de capes sequencialment: */
		for (int i = 0; i < grupsCapes.length(); i++) {
			/* Revisem el grup actual: */
			obj = grupsCapes.getJSONObject(i);
			if (obj.getString("attr") != null) {
				/* Hi ha atributs, ara cal mirar l'id: */
				JSONObject atribut = (JSONObject) obj.get("attr");
				if (idGrupCapa.equalsIgnoreCase(atribut.getString("id"))) {
					/* Hem trobat el grup que busquem, el retornem: */
					return (grupsCapes.getJSONObject(i));
				}
			}
		}

		/* No s'ha trobat el grup tot i haver revisat tots els definits. */
		return (null);
	}

	/**
	 * Afegeix un element capa per poder visualitzar, amb el text associat donat, i li afegeix l'atribut amb el nom de la capa GeoServer.
	 *
	 * @param idPare
	 *            Identificador del pare d'aquesta capa.
	 * @param idCapa
	 *            Identificador de la capa a afegir al pare.
	 * @param nomCapa
	 *            Text associat a la capa a afegir al pare.
	 * @param nomCapaGeoServer
	 *            Identificador de la capa al servidor de mapes GeoServer.
	 */
	public void afegeixElementCapa(String idPare, String idCapa, String nomCapa, String nomCapaGeoServer) {
		// The GeoServer attribute is added after creation because afegeixAtributElement finds the
		// element by its id.
		afegeixElementArbre(nomCapa, idCapa, idPare);

		/* Afegim un atribut on hi ha el nom de la capa GeoServer: */
		afegeixAtributElement(idCapa, "idlayergs", nomCapaGeoServer);
	}

	/**
	 * Afegeix un element capa per poder visualitzar, amb el text associat donat, i li afegeix l'atribut amb el nom de la capa GeoServer. A més, al crear la nova
	 * capa crea el node fill (sense text) que contindrà la llegenda de la capa creada.
	 *
	 * @param idPare
	 *            Identificador del pare d'aquesta capa.
	 * @param idCapa
	 *            Identificador de la capa a afegir al pare.
	 * @param nomCapa
	 *            Text associat a la capa a afegir al pare.
	 * @param nomCapaGeoServer
	 *            Identificador de la capa al servidor de mapes GeoServer.
	 */
	public void afegeixElementCapaAmbLlegenda(String idPare, String idCapa, String nomCapa, String nomCapaGeoServer) {
		// Order matters: the layer must exist before its legend node, because the legend is
		// attached by looking up idCapa. The legend id is derived from the layer id, so "rius"
		// gives "llegenda_rius", and its text is empty.
		afegeixElementArbre(nomCapa, idCapa, idPare);

		// Afegim el node llegenda:
		afegeixElementArbre("", "llegenda_" + idCapa, idCapa);

		/* Afegim un atribut on hi ha el nom de la capa GeoServer: */
		afegeixAtributElement(idCapa, "idlayergs", nomCapaGeoServer);
	}

	/**
	 * Marca com a obert el node de les capes base.
	 */
	public void desplegaLayersBase() {
		// This relies on a top-level element with id "baselayers" having been added earlier.
		afegeixAtributElement("baselayers", "class", "jstree-open jstree-undetermined");
	}

	/**
	 * Marca com a obert (i no seleccionat) el grup de capes indicat.
	 *
	 * @param idGrupCapes
	 *            Nom del grup de capes afegit/actualitzat.
	 */
	public void desplegaGrupCapes(String idGrupCapes) {
		/* Obrim el node d'aquest grup de capes: */
		afegeixAtributElement(idGrupCapes, "class", "jstree-open jstree-unchecked");
	}

	/**
	 * Selecciona un fulla de l'arbre de capes.
	 *
	 * @param idCapaFulla
	 *            Identificador de la capa a seleccionar.
	 */
	public void seleccionaCapa(String idCapaFulla) {
		/* Afegim la propietat de seleccionat i de fulla: */
		afegeixAtributElement(idCapaFulla, "class", "jstree-leaf jstree-checked");
	}

	/**
	 * Afegeix o reemplaça l'atribut amb el nom "nomAtribut" amb l'identificador "valorAtribut" associat a un element amb id "idElement".
	 *
	 * @param idElement
	 *            Identificador de l'element de l'arbre al qual es vol afegir l'atribut.
	 * @param nomAtribut
	 *            Nom de l'atribut.
	 * @param valorAtribut
	 *            Valor de l'atribut a establir.
	 */
	public void afegeixAtributElement(String idElement, String nomAtribut, String valorAtribut) {

		/* Obtenim l'objecte al JSON que volem afegir l'atribut: */
		JSONObject fulla = getElementArbre(idElement, getArrel());

		/* Hi ha atributs en el JSON?: */
		JSONObject attr = fulla.getJSONObject("attr");
		// An existing attribute with the same name is replaced. For "class", the last call wins:
		// seleccionaCapa after desplegaGrupCapes on the same id leaves "jstree-leaf
		// jstree-checked".
		attr.put(nomAtribut, valorAtribut);
	}

	/**
	 * Obté una cadena de text segons l'etiqueta que hi ha al bundle de localització.
	 *
	 * @param key
	 *            Clau de l'etiqueta localitzable a buscar al bundle (pels nodes de l'arbre i altres textos localitzables).
	 * @return String amb el text localitzat i segons l'idioma (es posen interrogants al voltant de la clau si no es troba).
	 */
	protected String getValorLoc(String key) {
		// Without a bundle, or when a key lookup throws, the key is returned wrapped in question
		// marks, for example "mapes" gives "???mapes???". No exception leaves this method.
		if (bundle == null) {
			return ("???" + key + "???");
		} else {
			try {
				return (bundle.getString(key));
			} catch (Exception ex) {
				return ("???" + key + "???");
			}
		}
	}

	/**
	 * Retorna el JSON en format text.
	 *
	 * @return String amb el JSON en format text.
	 */
	@Override
	public String toString() {
		// This serializes the whole current tree, the same object that getArrel returns and
		// setArrel replaces.
		return (arrel.toString());
	}

	/**
	 * @return the arrel
	 */
	public JSONObject getArrel() {
		return arrel;
	}

	/**
	 * @param arrel
	 *            the arrel to set
	 */
	public void setArrel(JSONObject arrel) {
		this.arrel = arrel;
	}

	/**
	 * @return the bundle
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}

	/**
	 * @param bundle
	 *            the bundle to set
	 */
	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}
}
