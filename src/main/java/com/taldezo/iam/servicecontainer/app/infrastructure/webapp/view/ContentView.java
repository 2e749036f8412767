/*
 * Builds the main screen after login: a header with title, logout link and logo above a split
 * panel, with a navigation tree on the left and, on the right, the overview or one service's view.
 * Selecting a tree item navigates to "/" plus its identifier, and the navigator then calls enter,
 * which swaps the matching view into the content panel. Callers must construct this view and then
 * call init before enter or update run, because init creates the overview view, the service
 * presenters and the panel. update pushes fresh data into the views and rebuilds the tree when the
 * service count changes.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.webapp.view;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.model.ServiceContainerModel;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.OverviewPresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.presenter.ServicePresenter;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.Css;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.GuiResources;
import com.taldezo.iam.servicecontainer.app.infrastructure.webapp.util.ServiceContainerVaadinTranslator;
import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.Tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContentView extends VerticalLayout implements View {

	/**
	 * Identifier of the overview entry; enter treats it, like null or empty parameters, as a
	 * request for the overview.
	 */
	private static final String OVERVIEW = "overview";
	
	private static final ELogger LOG = ELoggerFactory.getLogger(ContentView.class);
	
    private Panel contentPanel;

    private final Navigator navigator;

    private final ServiceContainerModel serviceContainerModel;

	private OverviewView overviewView;

	private Panel menu;

	/**
	 * updateNavigation refills this tree in place, so the listener added in setMenu stays
	 * attached.
	 */
	private Tree menuTree;

	public ContentView(final Navigator newNavigator, final ServiceContainerModel newServiceContainerModel) {
		navigator = newNavigator;
		serviceContainerModel = newServiceContainerModel;
    }

	public void init() {
		initComponents();
		initLayout();
	}

	/**
	 * Presenters are created before the layout is built because addServicesToNavigationTree reads
	 * them to fill the tree.
	 */
	private void initComponents() {
		OverviewPresenter overviewPresenter = new OverviewPresenter(serviceContainerModel);
		overviewView = new OverviewView(overviewPresenter);
		serviceContainerModel.createServicePresenters();
		serviceContainerModel.initServicePresenters();
	}

    private void initLayout() {
		contentPanel = new Panel();

		setSpacing(false);
        setMargin(false);
        setSizeFull();

		addComponent(getHeader());
    	
		setMenu();

        HorizontalSplitPanel layout = new HorizontalSplitPanel();
        layout.setSizeFull();
        layout.setFirstComponent(menu);
		layout.setSplitPosition(300, Sizeable.Unit.PIXELS);
	    contentPanel.setHeight("100%");
        layout.setSecondComponent(contentPanel);

        addComponent(layout);
        // Gives the split panel all the height left below the header.
        setExpandRatio(layout, 1.0f);
    }

	private void setMenu() {
		menu = new Panel();
		menu.setHeight("100%");
		menuTree = new Tree();
		menuTree.setImmediate(true);
		menuTree.addStyleName(Css.SC_TREE.toString());
  		// The intersection cast makes the lambda Serializable, as Vaadin session state needs; a
  		// null selection triggers no navigation.
  		menuTree.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
  			NavigationItem navigationItem = (NavigationItem) menuTree.getValue();
			if (navigationItem != null) {
				navigator.navigateTo("/" + navigationItem.getIdentifier());
			}
		});
		initializeMenuTree();
		menu.setContent(menuTree);
	}

	private void initializeMenuTree() {
		List<NavigationItem> navigationItems = new ArrayList<>();
		NavigationItem overview = new NavigationItem(OVERVIEW, ServiceContainerVaadinTranslator.translate("overview.title"));
		menuTree.addItem(overview);
        menuTree.setChildrenAllowed(overview, false);
        navigationItems.add(overview);
        addServicesToNavigationTree(menuTree, navigationItems);
        selectNavigationItemBasedOnUrlFragment(menuTree, navigationItems, overview);
	}


	private void addServicesToNavigationTree(Tree tree, List<NavigationItem> navigationItems) {
        for (Map.Entry<String, ServicePresenter<?, ?>> entry : serviceContainerModel.getServicesToBePresented().entrySet()) {
			NavigationItem navigationItem = new NavigationItem(entry.getKey(), entry.getValue().getName());
			tree.addItem(navigationItem);
			tree.setChildrenAllowed(navigationItem, false);
			navigationItems.add(navigationItem);
        }
	}

    /**
     * Reads the second slash-separated part of the URL fragment. A fragment a/b yields b and
     * selects the item whose identifier is b, while a null fragment or a fragment without a second
     * part, such as a, selects the overview. A path that matches no identifier leaves nothing
     * selected.
     */
    private void selectNavigationItemBasedOnUrlFragment(Tree tree, List<NavigationItem> navigationItems,
			NavigationItem overview) {
		String fragment = Page.getCurrent().getUriFragment();
	    String path = "";
        if (fragment != null) {
		    String[] splittedFragment = fragment.split("/");
		    if (splittedFragment.length > 1) {
            	path = splittedFragment[1];
			}
        }

        if ("".equals(path)) {
            // Setting the value fires the tree's value listener, which navigates to the overview
            // view.
            tree.setValue(overview);
			tree.select(overview);
        } else {
            for (NavigationItem navigationItem : navigationItems) {
				if (navigationItem.getIdentifier().equals(path)) {
					tree.select(navigationItem);
				}
            }
        }
	}

    private HorizontalLayout getHeader() {

        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setSpacing(false);
        headerLayout.setWidth("100%");
        headerLayout.setMargin(new MarginInfo(false, true, false, false));
        headerLayout.addStyleName(Css.SC_HEADERUI.toString());

        Label title = new Label("Service Container");
		title.addStyleName(Css.SC_TITLE.toString());
		headerLayout.addComponent(title);

		// Closes the Vaadin session and sends the browser to a blank page.
		Button logout = new Button(ServiceContainerVaadinTranslator.translate("logout"), (Button.ClickListener & Serializable) event -> {
			getSession().close();
			getUI().getPage().setLocation("about:blank");
		});
		logout.setStyleName("link");
		Image logo = new Image(null, GuiResources.AIRLOCK_IAM_LOGO);
		logo.addStyleName("iam-logo");
		headerLayout.addComponent(logout);
		headerLayout.addComponent(logo);
        // The title takes all spare width, pushing logout and logo to the right edge.
        headerLayout.setExpandRatio(title, 1);
		headerLayout.setComponentAlignment(logo, Alignment.MIDDLE_RIGHT);
		headerLayout.setComponentAlignment(logout, Alignment.BOTTOM_CENTER);

        return headerLayout;
    }

	@Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
		// A fresh layout on each navigation replaces whatever view the panel showed before.
		VerticalLayout panelContent = new VerticalLayout();
		panelContent.setSpacing(false);
		panelContent.setMargin(false);
		panelContent.setHeightUndefined();
	    contentPanel.setContent(panelContent);
		if (event.getParameters() == null || event.getParameters().isEmpty()
				|| event.getParameters().equals(OVERVIEW)) {
			panelContent.addComponent(overviewView);
		} else {
			// The parameters hold the service identifier; an unknown one is logged, and the
			// overview is shown instead of an empty panel.
			GenericServiceView view = serviceContainerModel.getViewForServicePresenter(event.getParameters());
			if (view != null) {
				panelContent.addComponent(view);
				panelContent.setComponentAlignment(view, Alignment.TOP_LEFT);
			} else {
				LOG.error(LogTypes.SERVER_INFO_SYS, "Couldn't display page with identifier " + event.getParameters());
				panelContent.addComponent(overviewView);
			}
		}
	}

	/**
	 * Inside the UI's access, also takes the session lock explicitly. It recreates the presenters,
	 * clears and refills the tree, then selects and navigates to the overview.
	 */
	private void updateNavigation(final ServiceContainerUI serviceContainerUI) {
		serviceContainerUI.access( () -> {
		    serviceContainerModel.createServicePresenters();
		    serviceContainerModel.initServicePresenters();
            menuTree.getUI().getSession().lock();
			menuTree.removeAllItems();
			List<NavigationItem> navigationItems = new ArrayList<>();
			NavigationItem overview = new NavigationItem(OVERVIEW, ServiceContainerVaadinTranslator.translate("overview.title"));
			menuTree.addItem(overview);
			menuTree.setChildrenAllowed(overview, false);
			navigationItems.add(overview);
			addServicesToNavigationTree(menuTree, navigationItems);
			menuTree.select(overview);
            navigator.navigateTo("/" + OVERVIEW);
            menuTree.getUI().getSession().unlock();
		});
	}

	@SuppressWarnings("WeakerAccess")
	static final class NavigationItem {
		private final String identifier;
		private final String name;

		public NavigationItem(final String newIdentifier, final String newName) {
			identifier = newIdentifier;
			name = newName;
		}

		public String getIdentifier() {
			return identifier;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Refreshes the overview and each presented service's view with the given UI before checking
	 * whether the tree needs rebuilding.
	 */
	void update(final ServiceContainerUI serviceContainerUI) {
		overviewView.update(serviceContainerUI);
		for (ServicePresenter<?, ?> servicePresenter : serviceContainerModel.getServicesToBePresented().values()) {
			servicePresenter.getView().update(serviceContainerUI);
		}
		// If the counts differ, for example 3 presented services against 4 in the server's service
		// array, the presenters and the tree are rebuilt.
		if (serviceContainerModel.getServicesToBePresented().size() != serviceContainerModel.getServer().getServices().length) {
			updateNavigation(serviceContainerUI);
		}
	}
}
