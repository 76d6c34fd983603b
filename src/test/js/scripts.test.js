// Runs the two WebView personalisation scripts in a DOM, as WebViewPersonalizationCallback does.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const { JSDOM } = require("jsdom");

const resources = path.join(__dirname, "..", "..", "main", "resources");
const script = (file) => fs.readFileSync(path.join(resources, file), "utf8").replace(/SERVERNAME/g, "shop");

test("content replaces a target found by ID, and a click on it is reported", () => {
    const dom = new JSDOM("<body><form name='order' id='f1'><div id='banner'>old</div></form></body>",
        { runScripts: "outside-only", url: "http://app.invalid/" });
    const calls = [];
    dom.window.shopCallBack = {
        sendContentActioned: (...args) => calls.push(["actioned", ...args]),
        sendContentClicked: (...args) => calls.push(["clicked", ...args]),
    };
    dom.window.eval(script("com/ixmefen/util/ContentInjectionInsert.min.js"));
    dom.window.eval(script("javascript/WebPersonalizationCallback.min.js"));
    dom.window.eval("shopsetWindowIdentifiers('7','key1');");
    const action = {
        ruleID: "r1", actionID: "a1", contentID: "c1", replacementContentType: "HTML",
        content: "<strtecontent>" + encodeURIComponent("<b name='offer' id='deal'>50% off</b>") + "</strtecontent>",
        replacementurl: null, csaAction: 0, idType: "ID", idValue: "banner", customID: "x1",
        csaNumber: 7, contentKey: "key1", attributesArray: [],
    };
    dom.window.eval("shopRTEHandler.handleResponse([" + JSON.stringify(action) + "], true);");

    const doc = dom.window.document;
    assert.strictEqual(doc.getElementById("banner"), null);
    assert.strictEqual(doc.getElementById("deal").textContent, "50% off");
    assert.deepStrictEqual(calls, [["actioned", "r1", "a1", "c1", "x1"]]);

    doc.getElementById("deal").click();
    assert.deepStrictEqual(calls[1], ["clicked", "offer", "deal", "50% off", "order", "f1", "r1", "a1", "c1", "x1"]);
});
