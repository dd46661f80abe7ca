/*
 * Decorates the details content for one place by mutating its lists in place. Phone and website
 * rows and buttons get click handlers that call back into the host. Call and website buttons are
 * dropped when the matching contact value is empty. A report row and an information button are
 * added when the host's filters allow it. Rows are then ordered with priority rows first, and the
 * host's filter has the last word on the returned content.
 */
package io.pellatro.mapwizeui;

import io.pellatro.mapwizesdk.api.PlaceDetails2;
import io.pellatro.mapwizesdk.api.Place;
import io.pellatro.mapwizeui.details.ActionButton;
import io.pellatro.mapwizeui.details.DetailRow;
import io.pellatro.mapwizeui.details.DetailsContent;
import io.pellatro.mapwizeui.details.FloatingButton;
import io.pellatro.mapwizeui.details.PlaceDetailsUI;

import java.util.Collections;
import java.util.Iterator;

class PlaceDetailsDecorator implements PlaceDetailsUI.DetailsTransformer {

    final PlaceDetails2 contact;
    final Place place;
    final PlaceDetailsFragment host;

    PlaceDetailsDecorator(PlaceDetailsFragment host, PlaceDetails2 contact, Place place) {
        this.host = host;
        this.contact = contact;
        this.place = place;
    }

    @Override
    public DetailsContent decorate(DetailsContent content) {
        // Rows are never removed here, unlike buttons; a phone or website row whose contact value
        // is empty is simply left without a click handler.
        for (DetailRow row: content.getRows()) {
            // Row type 2: phone, row type 3: website
            if (row.getRowType() == 2 && !this.contact.getPhone().equals("")) {
                row.setOnClickListener(v -> host.callPhone(contact.getPhone()));
            }
            if (row.getRowType() == 3 && !this.contact.getWebsite().equals("")) {
                row.setOnClickListener(v-> host.openWebsite(contact.getWebsite()));
            }
        }

        // The report row is added before sorting, so the sort below places it according to its
        // priority flag like any other row.
        if (host.filters.canReport(place)) {
            DetailRow reportRow = new DetailRow(host.getContext(), "Report", PellatroUiDrawableIds.ic_baseline_report_problem_24, true, 6, v -> host.listener.onReport(place, contact.getIssueTypes()));
            content.getRows().add(reportRow);
        }

        // Removal goes through the iterator because removing through the list while looping over
        // it would break the iteration.
        Iterator<ActionButton> actionButtonIterator = content.getActionButtons().iterator();
        while (actionButtonIterator.hasNext()) {
            ActionButton removable = actionButtonIterator.next();
            // Button type 1: call, button type 2: website
            if (removable.getButtonType() == 1) {
                if (this.contact.getPhone().equals("")) {
                    actionButtonIterator.remove();
                } else {
                    removable.setOnClickListener(v -> host.callPhone(contact.getPhone()));
                }
            }
            if (removable.getButtonType() == 2) {
                if (this.contact.getWebsite().equals("")) {
                    actionButtonIterator.remove();
                } else {
                    removable.setOnClickListener(v-> host.openWebsite(contact.getWebsite()));
                }
            }
        }

        // The information button is appended after the pruning loop, so it is never checked
        // against the contact values.
        if (host.filters.canShowInformation(place)) {
            ActionButton informationButton = new ActionButton(host.getContext(), "Information", PellatroUiDrawableIds.pellatro_details_ic_baseline_info_24, false, 4, v -> host.listener.onInformation());
            content.getActionButtons().add(informationButton);
        }

        Iterator<FloatingButton> floatingButtonIterator = content.getFloatingButtons().iterator();
        while (floatingButtonIterator.hasNext()) {
            FloatingButton removable = floatingButtonIterator.next();
            if (removable.getButtonType() == 1) {
                if (this.contact.getPhone().equals("")) {
                    floatingButtonIterator.remove();
                } else {
                    removable.setOnClickListener(v -> host.callPhone(contact.getPhone()));
                }
            }
            if (removable.getButtonType() == 2) {
                if (this.contact.getWebsite().equals("")) {
                    floatingButtonIterator.remove();
                } else {
                    removable.setOnClickListener(v-> host.openWebsite(contact.getWebsite()));
                }
            }
        }
        // Collections.sort is stable, so each group keeps its original order. For example, rows
        // [A, B*, C, D*] with * marking priority sort to [B*, D*, A, C].
        Collections.sort(content.getRows(), (r1, r2) -> {
            if (r1.isPriority() == r2.isPriority()) {
                return 0;
            } else if (r1.isPriority() && !r2.isPriority()) {
                return -1;
            } else {
                return 1;
            }
        });
        // The host's filter may return content other than what was decorated, so callers must use
        // this return value.
        return host.filters.filterDetails(place, content);
    }
}
