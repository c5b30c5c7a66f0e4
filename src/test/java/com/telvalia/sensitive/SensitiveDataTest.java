/*
 * Checks how sensitive fields are stored and searched: saving a raw phone through the entity
 * server is expected to store AES ciphertext between |- and -| markers, and query conditions that
 * wrap plain text in _cipher_(...) match the stored values. Values already encrypted or masked are
 * kept as given. The last test covers the classifier and the field config defaults directly, with
 * no database.
 */
package com.telvalia.sensitive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvalia.ContextTest;
import com.telvalia.entity.EntityServer;
import com.telvalia.filter.RSAUtil;
import com.telvalia.sensitive.SensitiveDataClassifier.DataClassificationResult;
import com.telvalia.sql.SqlServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class SensitiveDataTest extends ContextTest {
    @Autowired
    private EntityServer entityServer;
    @Autowired
    private SqlServer sqlServer;

    /**
     * Saves a partial t_user row, then reads back the stored phone and its encrypted companion
     * column by the returned id.
     */
    private JSONObject saved(String row) throws Exception {
        int id = new JSONObject(entityServer.partialSave("t_user", row)).getInt("id");
        return sqlServer.querySQL("select f_phone, f_phone_encrypted from t_user where id = " + id).getJSONObject(0);
    }

    @Test
    public void rawValueStoredEncryptedAndFoundByCipherTerms() throws Exception {
        JSONObject row = saved("{f_name: 'se-A', f_phone: '13800001111'}");
        String phone = row.getString("f_phone");
        // Stored form: |-, then non-space cipher text ending in =, then -|.
        assertTrue(phone.matches("\\|-\\S+=-\\|"));
        // Cutting two characters from each end leaves the ciphertext, which decrypts with the
        // configured key back to the original number.
        assertEquals("13800001111", RSAUtil.aesDecrypt(phone.substring(2, phone.length() - 2), "YOUR_AES_KEY"));
        // An equality on the encrypted column with _cipher_ around the plain number finds the row,
        // which returns the stored f_phone unchanged.
        JSONArray exact = sqlServer.query("userList", "{data: {condition: \"f_phone_encrypted = '_cipher_(13800001111)'\"}}");
        assertEquals(1, exact.length());
        assertEquals(phone, exact.getJSONObject(0).getString("f_phone"));
        // Inside like, _cipher_ around a fragment such as the last four digits also matches, while
        // a fragment that is not in the number finds nothing.
        JSONArray like = sqlServer.query("userList", "{data: {condition: \"f_name like 'se-%' and f_phone_encrypted like '%_cipher_(0001)%'\"}}");
        assertEquals(1, like.length());
        assertEquals(0, sqlServer.query("userList", "{data: {condition: \"f_name like 'se-%' and f_phone_encrypted like '%_cipher_(9999)%'\"}}").length());
        // 每个占位符换成各自内容的密文，查询与合计都是
        saved("{f_name: 'se-D', f_phone: '13900002222'}");
        String two = "{data: {condition: \"f_name like 'se-%' and (f_phone_encrypted = '_cipher_(13800001111)' or f_phone_encrypted = '_cipher_(13900002222)')\"}}";
        assertEquals(2, sqlServer.query("userList", two).length());
        assertEquals(2, sqlServer.queryTotal("userList", two).getInt("n"));
    }

    @Test
    public void processedValuesAreLeftAsTheyAre() throws Exception {
        // A value already in the |- -| form is neither wrapped again nor given an encrypted
        // companion value.
        JSONObject encrypted = saved("{f_name: 'se-B', f_phone: '|-abc=-|'}");
        assertEquals("|-abc=-|", encrypted.getString("f_phone"));
        assertTrue(encrypted.isNull("f_phone_encrypted"));
        // A value masked with asterisks is likewise saved unchanged.
        assertEquals("138****1111", saved("{f_name: 'se-C', f_phone: '138****1111'}").getString("f_phone"));
    }

    @Test
    public void classifierAndConfigDefaults() {
        SensitiveDataClassifier classifier = new SensitiveDataClassifier();
        // Classification uses both field name and value: a plain phone number is raw, a value with
        // * is masked, the |- -| form is encrypted, blank is null, and ordinary text in an unknown
        // field is uncertain.
        assertEquals(DataClassificationResult.RAW_DATA, classifier.classify("f_phone", "13800001111"));
        assertEquals(DataClassificationResult.ALREADY_MASKED, classifier.classify("f_name", "张*"));
        assertEquals(DataClassificationResult.ALREADY_ENCRYPTED, classifier.classify("f_id_number", "|-x=-|"));
        assertEquals(DataClassificationResult.NULL_VALUE, classifier.classify("f_address", "  "));
        assertEquals(DataClassificationResult.UNCERTAIN, classifier.classify("f_other", "x"));
        // An empty string counts as already processed, so it is left alone.
        assertTrue(classifier.isAlreadyProcessed(""));

        SensitiveFieldConfig config = new SensitiveFieldConfig();
        config.setFieldName("f_mobile");
        // Defaults derive from the field name by suffix, and f_mobile gets the phone mask
        // strategy.
        assertEquals("t_user_sensitive_crypto", config.getTargetTableOrDefault());
        assertEquals("f_mobile_encrypted", config.getEncryptedFieldOrDefault());
        assertEquals("f_mobile_hash", config.getHashFieldOrDefault());
        assertEquals("phone", config.getMaskStrategyOrDefault());
        // With only a field name set, validation returns an error text instead of null.
        assertEquals("配置错误", config.validateConfiguration());
        // With every name given, validation passes with null, and the mask strategy for f_card_id
        // defaults to idnumber.
        SensitiveFieldConfig full = new SensitiveFieldConfig("f_card_id", "t_crypto", "f_hash", "f_enc", null);
        assertNull(full.validateConfiguration());
        assertEquals("idnumber", full.getMaskStrategyOrDefault());
        // An unrecognised mask strategy makes the config invalid again.
        full.setMaskStrategy("other");
        assertEquals("配置错误", full.validateConfiguration());
    }
}
