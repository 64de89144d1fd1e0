/*
 * Server-side half of Java RMI for a RemoteAuthorityDBImpl object: it turns each incoming remote
 * call into a direct Java method call on that object. dispatch first works out which of the 27
 * operations is wanted, either from a 64-bit method hash or from an operation number checked
 * against one interface hash. It then reads that operation's arguments from the call's input
 * stream in a fixed order and releases the stream. Next it invokes the matching method on the
 * implementation and writes any return value to the result stream. The operations table, the hash
 * chain and the switch cases share one numbering, so index i in each refers to the same signature;
 * getOperations hands the runtime a copy of that table.
 */
package COM.Lanrizo.Metaphrase.Server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Holds no instance fields; everything a call needs lives in locals of dispatch, and the only
 * shared data are the two static constants, which are never written after class initialisation.
 */
public final class RemoteAuthorityDBImpl_Skel implements Skeleton {
    /**
     * The position of each signature in this array is its operation number; the hash chain and the
     * switch cases in dispatch both rely on this order. Reordering or inserting an entry without
     * changing both shifts every later operation onto the wrong method. Overloads appear as
     * separate entries: EV3 at 5 and 6, V1 at 10 and 11, V4 at 14 and 15.
     */
    private static final Operation[] operations = {
        new Operation("void EV1(java.lang.Object, java.lang.String, java.lang.String[])"),
        new Operation("java.lang.String EV11()[]"),
        new Operation("void EV12(java.lang.Object, java.lang.String, java.lang.String, java.lang.String, java.lang.String)"),
        new Operation("java.lang.String EV13(java.lang.Object, java.lang.String, java.lang.String[])"),
        new Operation("void EV2(java.lang.Object, java.lang.String, java.lang.String[])"),
        new Operation("java.lang.String EV3(java.lang.Object, java.lang.String, java.lang.String[])"),
        new Operation("java.lang.String EV3(java.lang.Object, java.lang.String[])"),
        new Operation("java.lang.String EV4(java.lang.Object, java.lang.String)[][]"),
        new Operation("void EV9(java.lang.Object, java.lang.String, java.lang.String, java.lang.String)"),
        new Operation("java.lang.String V0()[][]"),
        new Operation("COM.Lanrizo.RemoteEnumBuffer V1(java.lang.String, int)"),
        new Operation("COM.Lanrizo.RemoteEnumBuffer V1(java.lang.String, COM.Lanrizo.Metaphrase.Server.SearchSpec)"),
        new Operation("java.lang.String V2(java.lang.String)[][]"),
        new Operation("java.lang.String V3(java.lang.String, java.lang.String)[][]"),
        new Operation("java.lang.String V4(java.lang.String, java.lang.String)[][]"),
        new Operation("java.lang.String V4(java.lang.String, java.lang.String, java.lang.String[])[][]"),
        new Operation("java.lang.Object cooccur(java.lang.String)[][]"),
        new Operation("java.util.Vector getConcepts(java.lang.String)"),
        new Operation("java.lang.String identifyLock()"),
        new Operation("void lock(java.lang.Object)"),
        new Operation("java.lang.Exception merge(java.lang.Object, java.lang.String, java.lang.String)[]"),
        new Operation("void move(java.lang.Object, java.lang.String, java.lang.String[], java.lang.String)"),
        new Operation("java.lang.String splitAtom(java.lang.Object, java.lang.String, java.lang.String[])"),
        new Operation("java.lang.String splitConcept(java.lang.Object, java.lang.String, java.lang.String[][])"),
        new Operation("void steal(java.lang.Object)"),
        new Operation("java.lang.String submitTerm(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String[], java.util.Dictionary)"),
        new Operation("void unlock(java.lang.Object)")
    };
    
    /**
     * Single hash standing for the whole interface; it is only consulted when the caller sends a
     * non-negative operation number, and it must equal the hash the stub sends or the call is
     * refused.
     */
    private static final long interfaceHash = -3993137391089479798L;
    
    /**
     * Runs one remote call end to end: resolve opnum, unmarshal arguments, call impl, marshal the
     * result. Argument and result failures are wrapped in UnmarshalException or MarshalException;
     * anything the implementation method throws propagates out unchanged, before any result stream
     * is opened.
     */
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
        throws Exception
    {
        // A negative opnum means the caller identified the method by its hash
        if (opnum < 0) {
            // Each known method hash is mapped to that signature's index in operations, so the
            // switch below can treat both calling styles alike. For example, a call with opnum -1
            // and hash 2067105919537173216L becomes opnum 6, reads an Object and a String[], and
            // runs the two-argument EV3. A hash not in this chain is rejected before anything is
            // read.
            if (hash == -7521596258639926496L)
                opnum = 0;
            else if (hash == -1169242227872866302L)
                opnum = 1;
            else if (hash == -2692020327895785021L)
                opnum = 2;
            else if (hash == 5469358390872667999L)
                opnum = 3;
            else if (hash == 8069802675084489562L)
                opnum = 4;
            else if (hash == -311002416751761603L)
                opnum = 5;
            else if (hash == 2067105919537173216L)
                opnum = 6;
            else if (hash == 8159634048535711067L)
                opnum = 7;
            else if (hash == -2250554198238165243L)
                opnum = 8;
            else if (hash == -5161829768991641429L)
                opnum = 9;
            else if (hash == 2403884770574842881L)
                opnum = 10;
            else if (hash == -1909123554066417118L)
                opnum = 11;
            else if (hash == 8458338022257025634L)
                opnum = 12;
            else if (hash == 8680230851524000157L)
                opnum = 13;
            else if (hash == -4884155832520249369L)
                opnum = 14;
            else if (hash == 8601699588697530989L)
                opnum = 15;
            else if (hash == 3602091222804577552L)
                opnum = 16;
            else if (hash == -3042935206309019883L)
                opnum = 17;
            else if (hash == 5944703735873783059L)
                opnum = 18;
            else if (hash == 9038578147795397405L)
                opnum = 19;
            else if (hash == -7695975651409297653L)
                opnum = 20;
            else if (hash == -6794380022646479931L)
                opnum = 21;
            else if (hash == -4520316310712729885L)
                opnum = 22;
            else if (hash == -4073750570972580986L)
                opnum = 23;
            else if (hash == -2873751988237129886L)
                opnum = 24;
            else if (hash == -7038804582165751411L)
                opnum = 25;
            else if (hash == 169320494092334685L)
                opnum = 26;
            else
                throw new UnmarshalException("invalid method hash");
        } else {
            // Here opnum is trusted as an index, but only if the caller's hash matches
            // interfaceHash; a mismatch throws SkeletonMismatchException without reading
            // arguments. An opnum above 26 passes this check and is rejected later by the default
            // case.
            if (hash != interfaceHash)
                throw new SkeletonMismatchException("interface hash mismatch");
        }
        // Shared slots reused across cases; each case fills only the ones its signature needs and
        // leaves the rest null or 0. strArg doubles as the holder for String results in cases 3,
        // 5, 6, 18, 22, 23 and 25, and stringTable holds both an argument (case 23) and results
        // (cases 7, 9, 12 to 15).
        Object objArg = null;
        String strArg = null;
        String str1 = null;
        String[][] stringTable = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        int intArg = 0;
        COM.Lanrizo.Metaphrase.Server.SearchSpec searchSpec = null;
        String[] stringArray = null;
        java.util.Dictionary dictionary = null;
        RemoteAuthorityDBImpl impl = null;
        // The target must be a RemoteAuthorityDBImpl; any other object fails this cast with
        // ClassCastException before any argument is read or the input stream released.
        impl = (RemoteAuthorityDBImpl) obj;
        switch (opnum) {
        case 0:
            ObjectInput in;
            // Arguments must be read in exactly the order the stub wrote them, here Object,
            // String, String[]; reading one too few or too many misaligns every later value. Each
            // cast expects the declared type, and a value of another type raises
            // ClassCastException, which these catch clauses do not wrap.
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                stringArray = (String[]) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                // The finally clause releases the input stream whether reading succeeded or
                // failed, and before the implementation runs, so the result stream can only be
                // requested after all arguments are consumed.
                theCall.releaseInputStream();
            }
            // If EV1 throws, control leaves dispatch here with no result stream opened, which
            // leaves the RMI runtime free to send the exception back to the caller as an
            // exceptional return.
            impl.EV1(objArg, strArg, stringArray);
            try {
                // For a void method nothing is written; opening the result stream with true marks
                // a normal return and is what tells the client the call completed.
                theCall.getResultStream(true);
            } catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 1:
            // EV11 takes no arguments, so the input stream is released immediately without any
            // read.
            theCall.releaseInputStream();
            stringArray = impl.EV11();
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                // The whole String[] goes out as one object, matching the single readObject the
                // stub uses to get it back.
                _out.writeObject(stringArray);
             } catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        // EV12 takes five arguments, an Object followed by four Strings, read in that order into
        // objArg, strArg, str2, str3 and str4.
        case 2:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                str2 = (String) in.readObject();
                str3 = (String) in.readObject();
                str4 = (String) in.readObject();
            } catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            } catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // Same pattern as the other void cases: release input, call, then send an empty normal
            // return.
            impl.EV12(objArg, strArg, str2, str3, str4);
            try {
                theCall.getResultStream(true);
            } catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 3:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                stringArray = (String[]) in.readObject();
            } catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            } catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // The String returned by EV13 overwrites strArg, which held the second argument and is
            // no longer needed once the call is made.
            strArg = impl.EV13(objArg, strArg, stringArray);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            } catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        // EV2 has the same argument shape as EV1, Object, String and String[], but a different
        // operation number, so the two are told apart only by opnum or hash.
        case 4:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                stringArray = (String[]) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            impl.EV2(objArg, strArg, stringArray);
            try {
                theCall.getResultStream(true);
            } catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 5:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                stringArray = (String[]) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // Three-argument EV3 overload at index 5; its String result is written back through
            // strArg.
            strArg = impl.EV3(objArg, strArg, stringArray);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        // Two-argument EV3 overload at index 6: there is no String between the Object and the
        // String[], so reading three values here as in case 5 would consume bytes meant for
        // nothing and fail.
        case 6:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                stringArray = (String[]) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            strArg = impl.EV3(objArg, stringArray);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 7:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // EV4 returns a String[][], stored in stringTable and written as a single object.
            stringTable = impl.EV4(objArg, strArg);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(stringTable);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 8:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                str2 = (String) in.readObject();
                str3 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // EV9 takes an Object and three Strings and returns nothing, so only the empty normal
            // return follows.
            impl.EV9(objArg, strArg, str2, str3);
            try {
                theCall.getResultStream(true);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 9:
            // V0 takes no arguments; the input stream is released without reading and its
            // String[][] result is sent back.
            theCall.releaseInputStream();
            stringTable = impl.V0();
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(stringTable);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 10:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
                // The int is sent as a primitive, so it is read with readInt rather than
                // readObject; the stub must write it with writeInt in this same position after the
                // String.
                intArg = in.readInt();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // enumBuffer is declared in this case but scoped to the whole switch block, which is
            // why case 11 can assign and reuse it.
            COM.Lanrizo.RemoteEnumBuffer enumBuffer = impl.V1(str1, intArg);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(enumBuffer);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 11:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
                // Second V1 overload: the second argument is a SearchSpec object instead of a
                // primitive int, so it is read with readObject and cast.
                searchSpec = (COM.Lanrizo.Metaphrase.Server.SearchSpec) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // Reuses the enumBuffer variable from case 10; Java allows this because it is assigned
            // here before being read.
            enumBuffer = impl.V1(str1, searchSpec);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(enumBuffer);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 12:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // V2 takes one String and returns a String[][] written as one object.
            stringTable = impl.V2(str1);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(stringTable);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 13:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
                str2 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // V3 takes two Strings, read into str1 and str2 in order.
            stringTable = impl.V3(str1, str2);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(stringTable);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 14:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
                str2 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // Two-argument V4 overload at index 14; it shares its name with case 15 but has its
            // own operation number and hash.
            stringTable = impl.V4(str1, str2);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(stringTable);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 15:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
                str2 = (String) in.readObject();
                stringArray = (String[]) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // Three-argument V4 overload at index 15: the trailing String[] is read after both
            // Strings, matching the signature order.
            stringTable = impl.V4(str1, str2, stringArray);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(stringTable);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 16:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // cooccur returns an Object[][], so whatever element types it holds must themselves be
            // serializable for writeObject to succeed; a failure surfaces as MarshalException.
            java.lang.Object[][] cooccurrences = impl.cooccur(str1);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(cooccurrences);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 17:
            try {
                in = theCall.getInputStream();
                str1 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // getConcepts returns a Vector, written as one object together with its elements.
            java.util.Vector concepts = impl.getConcepts(str1);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(concepts);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 18:
            theCall.releaseInputStream();
            // identifyLock takes no arguments; its String result is carried in strArg.
            strArg = impl.identifyLock();
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 19:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // lock, steal and unlock each take a single Object and return nothing; they differ
            // only in operation number and in the method called.
            impl.lock(objArg);
            try {
                theCall.getResultStream(true);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 20:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                str2 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // merge returns an Exception[] as an ordinary value, so any exceptions in it reach the
            // caller as a normal return rather than being thrown by the call.
            java.lang.Exception[] exceptions = impl.merge(objArg, strArg, str2);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(exceptions);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 21:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                stringArray = (String[]) in.readObject();
                // move reads its String[] before the trailing String, so the stub must write them
                // in that same order.
                str2 = (String) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            impl.move(objArg, strArg, stringArray, str2);
            try {
                theCall.getResultStream(true);
            }
            catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 22:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                stringArray = (String[]) in.readObject();
            }
            catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }
            catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }
            finally {
                theCall.releaseInputStream();
            }
            // splitAtom takes the same argument shape as EV13 and returns a String through strArg.
            strArg = impl.splitAtom(objArg, strArg, stringArray);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 23:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
                strArg = (String) in.readObject();
                // splitConcept takes a String[][] argument, read into stringTable and cast; it is
                // the only case that passes that type in rather than out.
                stringTable = (String[][]) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            strArg = impl.splitConcept(objArg, strArg, stringTable);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 24:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // steal follows the same one-Object, void pattern as lock at index 19.
            impl.steal(objArg);
            try {
                theCall.getResultStream(true);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 25:
            try {
                in = theCall.getInputStream();
                // submitTerm has the longest argument list here, four Strings, a String[] and a
                // Dictionary, and is the only operation that does not begin with an Object
                // argument besides V1 to V4, cooccur and getConcepts.
                str1 = (String) in.readObject();
                str2 = (String) in.readObject();
                str3 = (String) in.readObject();
                str4 = (String) in.readObject();
                stringArray = (String[]) in.readObject();
                dictionary = (java.util.Dictionary) in.readObject();
            }catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // The six values are passed in the order read; swapping any two reads would hand the
            // wrong String to the wrong parameter without any error.
            strArg = impl.submitTerm(str1, str2, str3, str4, stringArray, dictionary);
            try {
                ObjectOutput _out = theCall.getResultStream(true);
                _out.writeObject(strArg);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        case 26:
            try {
                in = theCall.getInputStream();
                objArg = in.readObject();
            }
            catch (IOException iOException) {
                throw new UnmarshalException("error unmarshalling arguments", iOException);
            }catch (ClassNotFoundException classNotFoundException) {
                throw new UnmarshalException("error unmarshalling arguments", classNotFoundException);
            }finally {
                theCall.releaseInputStream();
            }
            // unlock mirrors lock at index 19: one Object in, an empty normal return out.
            impl.unlock(objArg);
            try {
                theCall.getResultStream(true);
            }catch (IOException ioException) {
                throw new MarshalException("error marshalling return", ioException);
            }
            break;

        default:
            // Reached only for a non-negative opnum above 26, because the hash chain assigns only
            // values 0 to 26.
            throw new UnmarshalException("invalid method number");
        }
    }
    
    /**
     * Gives the RMI runtime the signature list in operation-number order.
     */
    public Operation[] getOperations() {
        try {
            // Returns a clone so a caller can replace entries in its array without changing the
            // static table; the clone is shallow, so the Operation objects themselves are shared.
            return (Operation[]) (operations.clone());
        }catch (Throwable thrown) {
            // Passes any throwable through rethrow; writing throw in front of the call lets the
            // compiler see that this branch never returns normally.
            throw rethrow(thrown);
        }
    }
    
    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrw) throws T{
        // The cast to T is unchecked and erased, so the original throwable, checked or not, is
        // thrown as it is; the declared RuntimeException return is never produced.
        throw (T) thrw;
    }
}
