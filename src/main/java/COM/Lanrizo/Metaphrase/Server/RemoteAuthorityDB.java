package COM.Lanrizo.Metaphrase.Server;

import COM.Lanrizo.Metaphrase.MetaphraseException;

import java.rmi.RemoteException;

/**
 * Every method except identifyLock and EV11 takes, as its first argument, the ticket handed out in
 * RemoteAuthority.Connection.
 */
public
interface RemoteAuthorityDB extends RemoteMetaphraseDB{

    public
    String identifyLock()
    throws RemoteException, MetaphraseException;

    /**
     * lock, steal and unlock take the same ticket object that the edit methods receive.
     */
    public
    void lock(Object ticket)
    throws RemoteException, MetaphraseException;

    public
    void steal(Object ticket)
    throws RemoteException, MetaphraseException;

    public
    void unlock(Object ticket)
    throws RemoteException, MetaphraseException;

/** getAtoms retrieves the atoms in concept along with
 *  definitions and objects for each atom.
**/

    public
    String[][] EV4(Object ticket, String concept)
    throws RemoteException, MetaphraseException;


/** addBlankAtom
**/

    public
    void EV12(Object ticket, String spelling, String sab, String tg, String modid)
    throws RemoteException, MetaphraseException;

    /**
     * Unlike the other data methods, EV11 takes no ticket and no arguments.
     */
    public
    String[] EV11()
    throws RemoteException, MetaphraseException;

/** deleteAtom deletes a single atom from the concept.
 * The string returned is the aui of the atom as deleted from the
 * server.
**/
    public
    String EV13(Object ticket, String concept, String atom[])
    throws RemoteException, MetaphraseException;

/** delAtom
    atom in MP format (tg="\000" means delete entire atom)
 */

    public
    void EV1(Object ticket, String concept, String[] atom)
    throws RemoteException, MetaphraseException;

/** updateAtomsDisplayOrder updates the display order of the atoms
 *  of the concept given by cui.
**/
    public
    void EV9(Object ticket, String cui, String sab, String tg)
    throws RemoteException, MetaphraseException;

/** updateAtom adds or modifies an atom.
**/
    public
    void EV2(Object ticket, String concept, String[] atom)
      throws RemoteException, MetaphraseException;

/** moveAtom moves the supplied atom to its newly determined position.
**/

    public
    String EV3(Object ticket, String concept, String[] atom)
      throws RemoteException, MetaphraseException;

/** moveAtoms moves a set of atoms.
    The atoms are specified only by AUI.
**/
    public
    String EV3(Object ticket, String[] order)
    throws RemoteException, MetaphraseException;

/**  splitConcept
     Splits concept into multiple concepts.
*/

    public
    String splitConcept(Object ticket, String concept, String[][] order)
      throws RemoteException, MetaphraseException;


/**  splitAtom
     Splits atom into a newly created concept.
     Can be used only on a single atom.
*/

    public
    String splitAtom(Object ticket, String concept, String[] atom)
      throws RemoteException, MetaphraseException;
/**  mergeConcepts
     Merges two concepts, leaving one.
*/

    public
    Exception[] merge(Object ticket,
                      String leaving_cui, String surviving_cui)
      throws RemoteException, MetaphraseException;

    /**
     * The destination concept comes first and the source concept last. This differs from merge,
     * which names the leaving concept first.
     */
    public
    void move(Object ticket, String dstCUI, String[] atom, String srcCUI)
      throws RemoteException, MetaphraseException;
}
