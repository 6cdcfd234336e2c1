/*
 * Keeps one DAO per data area in the ObjectContainer, keyed by the area ID. On creation it enters
 * that area, registers a stateless-session DAO if none exists, then leaves the area. On disable it
 * drops that registration. Initialization and activation events are ignored.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DAOStatelessSessionImpl;

public class DataAreaListenerForDAOImpl implements DataAreaListener {
    private static Logger log = Logger.getLogger(DataAreaListenerForDAOImpl.class);

    @Override
    public void onDataAreaIntialized(String dataAreaID) {}

    @Override
    public void onDataAreaCreated(String dataAreaID) {
        DataAreaSwitcher dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
        // The DAO is built while this area is in use; endUsingDataArea below closes this pairing.
        dataAreaSwitcher.startUsingDataArea(dataAreaID);
        DAO dao = ObjectContainer.getInstance(DAO.class, dataAreaID);
        // An already registered DAO is kept, so a repeated creation event never replaces it.
        if(dao == null) {
            dao = new DAOStatelessSessionImpl(dataAreaID);
            ObjectContainer.registerInstance(DAO.class, dataAreaID, dao);
        }
        dataAreaSwitcher = ObjectContainer.getInstance(DataAreaSwitcher.class, "6F8618FF-8B86-D011-B52D-00C06FC868FF");
        dataAreaSwitcher.endUsingDataArea(dataAreaID);
    }

    @Override
    public void onDataAreaActivated(String dataAreaID) {}

    @Override
    public void onDataAreaDisabled(String dataAreaID) {
        // After removal, a later creation event for the same ID registers a new DAO.
        ObjectContainer.removeInstance(DAO.class, dataAreaID);
    }
}
